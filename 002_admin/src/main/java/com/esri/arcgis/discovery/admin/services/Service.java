package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A service of the site: its name, its type, and the provider that hosts it (ArcObjects unless another is named).
 */
public class Service
{
	private static final String ARCOBJECTS_PROVIDER = "ArcObjects";
	private static final String ARCOBJECTS11_PROVIDER = "ArcObjects11";

	private final String name;
	private final String type;
	private final String provider;
	private State configuredState = State.STARTED;
	private JSONObject jsonProperties = null;

	public Service(String name, String type, String provider)
	{
		this.name = name;
		this.type = type;
		this.provider = provider;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	/** @return true if the provider is the ArcGIS Pro runtime (ArcObjects 11) */
	public static boolean isRuntime11(String provider)
	{
		return ARCOBJECTS11_PROVIDER.equals(provider);
	}

	/** @return true if a provider other than ArcObjects hosts the service */
	public boolean isNonArcObjectsService()
	{
		return provider != null && !ARCOBJECTS_PROVIDER.equals(provider);
	}

	public String getProvider()
	{
		return provider;
	}

	/** @return the state the service is configured to be in, started unless set otherwise */
	public State getConfiguredState()
	{
		return configuredState;
	}

	public void setConfiguredState(State configuredState)
	{
		this.configuredState = configuredState;
	}

	/** @return the service's additional properties, or null if it has none */
	public JSONObject getJsonProperties()
	{
		return jsonProperties;
	}

	public void setJsonProperties(JSONObject jsonProperties)
	{
		this.jsonProperties = jsonProperties;
	}
}
