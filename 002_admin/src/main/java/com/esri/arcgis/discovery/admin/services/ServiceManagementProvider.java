package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Manages the services of one provider (the provider named in a service's configuration), handed out by
 * {@link ServiceManagementProviderFactory}.
 */
public interface ServiceManagementProvider
{
	void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) throws AdminException;
}
