package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

/**
 * Manages the security of the site.
 */
public class SecurityManager
{
	/**
	 * @return true if the name and password are those of the site's primary administrator, kept in the
	 * configuration store
	 */
	public boolean validateUser(String username, String password) throws AGSSecurityException
	{
		try
		{
			User superUser = SiteManager.getInstance().getConfigStore().getSuperUser();
			return superUser != null && superUser.getUsername().equals(username) && superUser.getPassword().equals(password);
		}
		catch (AdminException e)
		{
			throw new AGSSecurityException(e);
		}
	}

	/** @return true if the site is federated with a portal */
	public boolean isFederatedServer() throws AdminException
	{
		SecurityConfig config = SiteManager.getInstance().getConfigStore().getSecurityConfig();
		return config != null && config.getServerRole() == ServerRole.FEDERATED_SERVER;
	}
}
