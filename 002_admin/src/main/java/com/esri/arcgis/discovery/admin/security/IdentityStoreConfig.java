package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings of a user or role store, as JSON.
 */
public class IdentityStoreConfig
{
	private final JSONObject json;

	private IdentityStoreConfig(JSONObject json)
	{
		this.json = json;
	}

	public static IdentityStoreConfig fromJSONString(String json)
	{
		return new IdentityStoreConfig(new JSONObject(json));
	}

	public JSONObject toJSON()
	{
		return new JSONObject(json.toString());
	}
}
