/*
 * The ServiceManagementProvider for GeoEnrichment services, which keeps the configuration store
 * and dataspace manager handed to initialize; both stay null until it is called.
 */
package com.esri.arcgis.discovery.admin.services.ge;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The provider of the GeoEnrichment services.
 */
public class GeoEnrichmentServiceManager implements ServiceManagementProvider
{
	private ConfigStore configStore = null;
	private DataspaceManager dataspaceManager = null;

	/**
	 * Only stores the two references, with no checks, so null arguments are kept as given.
	 */
	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) throws AdminException
	{
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
