package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service of the site: its name, its type, and the provider that hosts it (ArcObjects unless another is named).
 */
public class Service
{
	private static final String ARCOBJECTS_PROVIDER = "ArcObjects";
	private static final String ARCOBJECTS11_PROVIDER = "ArcObjects11";
	private static final String MANAGED_SERVICES = "managedServices";

	private final String name;
	private final String type;
	private final String provider;
	private State configuredState = State.STARTED;
	private JSONObject jsonProperties = null;
	private String clusterName = null;
	private String oldName = null;
	private String description = null;
	private int minInstancesPerNode = 1;
	private int maxInstancesPerNode = 2;
	private long maxIdleTime = 1800;
	private long maxUsageTime = 600;
	private long maxWaitTime = 60;
	private String itemInfoDescription = null;
	private String itemInfoSummary = null;
	private List<String> itemInfoTags = null;
	private String itemInfoAccessInformation = null;
	private String itemInfoThumbnailFile = null;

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

	/** @return true if a provider other than ArcObjects (or ArcObjects 11) hosts the service */
	public boolean isNonArcObjectsService()
	{
		return provider != null && !ARCOBJECTS_PROVIDER.equals(provider) && !isRuntime11(provider);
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

	/** @return how many instances of the service each machine keeps running: 1 unless set */
	public int getMinInstancesPerNode()
	{
		return minInstancesPerNode;
	}

	public void setMinInstancesPerNode(int minInstancesPerNode)
	{
		this.minInstancesPerNode = minInstancesPerNode;
	}

	/** @return how many instances of the service each machine runs at most: 2 unless set */
	public int getMaxInstancesPerNode()
	{
		return maxInstancesPerNode;
	}

	public void setMaxInstancesPerNode(int maxInstancesPerNode)
	{
		this.maxInstancesPerNode = maxInstancesPerNode;
	}

	/** @return the seconds an instance beyond the minimum may stay idle before it is ended: 1800 unless set */
	public long getMaxIdleTime()
	{
		return maxIdleTime;
	}

	public void setMaxIdleTime(long maxIdleTime)
	{
		this.maxIdleTime = maxIdleTime;
	}

	/** @return the seconds an instance may take to answer a request: 600 unless set */
	public long getMaxUsageTime()
	{
		return maxUsageTime;
	}

	public void setMaxUsageTime(long maxUsageTime)
	{
		this.maxUsageTime = maxUsageTime;
	}

	/** @return the seconds a request may wait for a free instance: 60 unless set */
	public long getMaxWaitTime()
	{
		return maxWaitTime;
	}

	public void setMaxWaitTime(long maxWaitTime)
	{
		this.maxWaitTime = maxWaitTime;
	}

	/** @return the seconds an instance may take to start: 300 */
	public long getMaxStartupTime()
	{
		return 300;
	}

	/** @return the description of the service, or null if it has none */
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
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

	/** @return the cluster whose machines host the service, or null if it is assigned to none */
	public String getClusterName()
	{
		return clusterName;
	}

	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}

	/** Gives the name the service had before it was renamed, for the configuration factories that keep its files by name. */
	public void setOldName(String oldName)
	{
		this.oldName = oldName;
	}

	/** Gives the service the properties of the other that it does not have itself. */
	public void mergeServiceProperties(Service other)
	{
		if (other.getJsonProperties() == null)
			return;
		if (jsonProperties == null)
			jsonProperties = new JSONObject();
		for (String key : other.getJsonProperties().keySet())
			if (!jsonProperties.has(key))
				jsonProperties.put(key, other.getJsonProperties().get(key));
	}

	/** @return true if the service names, in its property managedServices, other services whose instances it manages */
	public boolean isManagedServiceAvailable()
	{
		return getManagedServices() != null;
	}

	/** @return the names of the services in the property managedServices, or null */
	public JSONArray getManagedServices()
	{
		return jsonProperties == null ? null : jsonProperties.optJSONArray(MANAGED_SERVICES);
	}

	public String getItemInfoDescription()
	{
		return itemInfoDescription;
	}

	public void setItemInfoDescription(String itemInfoDescription)
	{
		this.itemInfoDescription = itemInfoDescription;
	}

	public String getItemInfoSummary()
	{
		return itemInfoSummary;
	}

	public void setItemInfoSummary(String itemInfoSummary)
	{
		this.itemInfoSummary = itemInfoSummary;
	}

	public List<String> getItemInfoTags()
	{
		return itemInfoTags;
	}

	public void setItemInfoTags(List<String> itemInfoTags)
	{
		this.itemInfoTags = itemInfoTags;
	}

	public void setItemInfoAccessInformation(String itemInfoAccessInformation)
	{
		this.itemInfoAccessInformation = itemInfoAccessInformation;
	}

	public String getItemInfoThumbnailFile()
	{
		return itemInfoThumbnailFile;
	}

	public void setItemInfoThumbnailFile(String itemInfoThumbnailFile)
	{
		this.itemInfoThumbnailFile = itemInfoThumbnailFile;
	}
}
