package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The provider of the services whose data is in the site's spatiotemporal data store; one for the site.
 */
public class SDSServiceProvider implements ServiceManagementProvider
{
	private static final SDSServiceProvider INSTANCE = new SDSServiceProvider();

	private ConfigStore configStore = null;
	private DataspaceManager dataspaceManager = null;

	private SDSServiceProvider()
	{
	}

	public static SDSServiceProvider getInstance()
	{
		return INSTANCE;
	}

	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) throws AdminException
	{
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
