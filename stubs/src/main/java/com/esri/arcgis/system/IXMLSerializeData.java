package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IXMLSerializeData: the named values
 * of a message or of an object written into one, in order.
 */
public interface IXMLSerializeData
{
	/** @return the position of the first value of that name, or -1 */
	int find(String name) throws IOException, AutomationException;

	String getString(int index) throws IOException, AutomationException;

	void addString(String name, String value) throws IOException, AutomationException;

	void addBoolean(String name, boolean value) throws IOException, AutomationException;

	/** @param value a String, or an object that writes itself (IXMLSerialize) */
	void addObject(String name, Object value) throws IOException, AutomationException;
}
