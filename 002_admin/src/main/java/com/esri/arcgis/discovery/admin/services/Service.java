package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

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

	/** @return the properties of the service's items in the portal, or null if it has none */
	public PortalProperties getPortalProperties()
	{
		JSONObject portal = jsonProperties == null ? null : jsonProperties.optJSONObject(PortalProperties.PORTAL_PROPERTIES);
		return portal == null ? null : new PortalProperties(portal.toString());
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

	/** @return the additional property, or null if the service has none of that name */
	public String getServiceProperty(String name)
	{
		return jsonProperties == null ? null : jsonProperties.optString(name, null);
	}

	/** @return how many instances of the service each machine keeps running: 1 */
	public int getMinInstancesPerNode()
	{
		return 1;
	}

	/** @return how many instances of the service each machine runs at most: 2 */
	public int getMaxInstancesPerNode()
	{
		return 2;
	}

	/** @return the seconds an instance beyond the minimum may stay idle before it is ended: 1800 */
	public long getMaxIdleTime()
	{
		return 1800;
	}

	/** @return the seconds an instance may take to answer a request: 600 */
	public long getMaxUsageTime()
	{
		return 600;
	}

	/** @return the seconds a request may wait for a free instance: 60 */
	public long getMaxWaitTime()
	{
		return 60;
	}

	/** @return the seconds an instance may take to start: 300 */
	public long getMaxStartupTime()
	{
		return 300;
	}

	/** @return the description of the service: none */
	public String getDescription()
	{
		return null;
	}

	/** @return the capabilities the service offers: none named */
	public String getCapabilities()
	{
		return null;
	}

	/** @return false: the service's type is supported */
	public boolean isDeprecated()
	{
		return false;
	}

	/** @return the service's extensions by type: none */
	public Map<String, Extension> getAllExtensions()
	{
		return new LinkedHashMap<String, Extension>();
	}
}
