package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Stand-in for the provider of ArcGIS Insights workspace services, which belongs to another product (ArcGIS
 * Insights) and is not part of this program. It implements a 002_admin interface, so it lives in stubs/src/admin/java
 * and 002_admin compiles it with its own sources. It keeps what it is initialized with and manages nothing.
 */
public class WorkspaceServiceProvider implements ServiceManagementProvider
{
	private ConfigStore configStore = null;
	private DataspaceManager dataspaceManager = null;

	public void initialize(ConfigStore configStore, DataspaceManager dataspaceManager) throws AdminException
	{
		this.configStore = configStore;
		this.dataspaceManager = dataspaceManager;
	}
}
