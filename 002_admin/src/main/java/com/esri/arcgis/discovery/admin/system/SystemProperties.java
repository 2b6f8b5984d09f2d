package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The system properties of the site, a JSON object of named values.
 */
public class SystemProperties extends JSONObject
{
	public SystemProperties()
	{
	}

	public SystemProperties(String json)
	{
		super(json);
	}
}
