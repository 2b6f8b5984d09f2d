package com.esri.arcgis.discovery.servicelib.type;

/**
 * A property of the objects of a type, with its default value.
 */
public class PropertyInfo
{
	public String name = null;
	public String defaultValue = null;

	public PropertyInfo(String name, String defaultValue)
	{
		this.name = name;
		this.defaultValue = defaultValue;
	}
}
