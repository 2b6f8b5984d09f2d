package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The provider of the services whose provider has no manager of its own: they are kept in the configuration store
 * only.
 */
public class StoreService implements ServiceManagementProvider
{
	private ConfigStore configStore = null;
	private DataspaceManager dataspaceManager = null;

	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) throws AdminException
	{
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
