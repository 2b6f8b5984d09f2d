package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings of a token manager, as JSON.
 */
public class TokenManagerConfig
{
	private final JSONObject json;

	private TokenManagerConfig(JSONObject json)
	{
		this.json = json;
	}

	public static TokenManagerConfig fromJSONString(String json)
	{
		return new TokenManagerConfig(new JSONObject(json));
	}
}
