package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IPropertySet: the members the
 * server's code calls.
 */
public interface IPropertySet
{
	Object getProperty(String name) throws IOException, AutomationException;

	void removeProperty(String name) throws IOException, AutomationException;

	/**
	 * @param names names[0] receives an Object[] of the property names
	 * @param values values[0] receives an Object[] of the values, in the same order
	 */
	void getAllProperties(Object[] names, Object[] values) throws IOException, AutomationException;
}
