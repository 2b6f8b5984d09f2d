/*
 * Keeps the site's deployment settings, an app server name and an optimized-cluster flag, and
 * converts them to and from JSON under the keys appServer and optimizedCluster.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The deployment settings of the site: the type of app server its machines run, and whether its clusters are
 * optimized.
 */
public class DeploymentConfig
{
	private static final String APP_SERVER = "appServer";
	private static final String OPTIMIZED_CLUSTER = "optimizedCluster";

	private String appServer = null;
	/**
	 * No setter exists, so only fromJSON can make this false.
	 */
	private boolean optimizedCluster = true;

	public String getAppServer()
	{
		return appServer;
	}

	public void setAppServer(String appServer)
	{
		this.appServer = appServer;
	}

	public boolean optimizedClusterEnabled()
	{
		return optimizedCluster;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(APP_SERVER, appServer);
		json.put(OPTIMIZED_CLUSTER, optimizedCluster);
		return json;
	}

	public static DeploymentConfig fromJSON(JSONObject json)
	{
		DeploymentConfig config = new DeploymentConfig();
		config.appServer = json.optString(APP_SERVER, null);
		// Missing keys fall back to null and true, the same as the field defaults, so a partial
		// JSON object gives a default config.
		config.optimizedCluster = json.optBoolean(OPTIMIZED_CLUSTER, true);
		return config;
	}
}
