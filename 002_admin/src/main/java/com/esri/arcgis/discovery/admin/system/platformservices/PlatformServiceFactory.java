package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Makes the platform service of the provider that a configuration names.
 */
public class PlatformServiceFactory
{
	/** The property of the configuration that names the provider */
	private static final String PROVIDER = "provider";

	private static final PlatformServiceFactory instance = new PlatformServiceFactory();

	public static PlatformServiceFactory getInstance()
	{
		return instance;
	}

	/** @return the platform service of the configuration's provider, initialized with the configuration */
	public PlatformService create(JSONObject config) throws AdminException
	{
		String provider = config.optString(PROVIDER);
		PlatformService service;
		if (ZooKeeper.NAME.equalsIgnoreCase(provider))
			service = new ZooKeeper();
		else if (Spark.NAME.equalsIgnoreCase(provider))
			service = new Spark();
		else
			throw new AdminException("Unknown platform service provider '" + provider + "'");
		service.initialize(config);
		return service;
	}
}
