package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

/**
 * Manages the security of the site.
 */
public class SecurityManager
{
	/** @return true if the site is federated with a portal */
	public boolean isFederatedServer() throws AdminException
	{
		SecurityConfig config = SiteManager.getInstance().getConfigStore().getSecurityConfig();
		return config != null && config.getServerRole() == ServerRole.FEDERATED_SERVER;
	}
}
