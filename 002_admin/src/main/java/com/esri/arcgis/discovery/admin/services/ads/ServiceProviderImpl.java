package com.esri.arcgis.discovery.admin.services.ads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The provider of the services whose data is in the site's relational data store.
 */
public class ServiceProviderImpl implements ServiceManagementProvider
{
	private ConfigStore configStore = null;
	private DataspaceManager dataspaceManager = null;

	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) throws AdminException
	{
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
