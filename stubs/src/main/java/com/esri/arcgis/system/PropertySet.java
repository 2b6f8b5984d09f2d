/*
 * Keeps named values in a map that preserves insertion order; setting an existing name replaces
 * its value without moving it.
 */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.system.PropertySet: a set of named values,
 * kept in the order they were set.
 */
public class PropertySet implements IPropertySet
{
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public void setProperty(String name, Object value) throws IOException, AutomationException
	{
		properties.put(name, value);
	}

	public Object getProperty(String name) throws IOException, AutomationException
	{
		return properties.get(name);
	}

	public void removeProperty(String name) throws IOException, AutomationException
	{
		properties.remove(name);
	}

	public void getAllProperties(Object[] names, Object[] values) throws IOException, AutomationException
	{
		names[0] = properties.keySet().toArray();
		values[0] = properties.values().toArray();
	}
}
