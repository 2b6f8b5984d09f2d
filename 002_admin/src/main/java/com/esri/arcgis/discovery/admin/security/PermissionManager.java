package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * The permissions of the site's resources, kept in its configuration store.
 */
public class PermissionManager
{
	private final ConfigStore configStore;

	public PermissionManager(ConfigStore configStore)
	{
		this.configStore = configStore;
	}

	/** Removes all the access control entries of the resource. */
	public void cleanPermission(Resource resource) throws AdminException
	{
		configStore.deletePermissions(resource.getPath());
	}
}
