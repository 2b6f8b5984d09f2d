package com.esri.arcgis.discovery.admin.security;

import java.util.HashMap;
import java.util.Map;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;

/**
 * Creates the security objects of the site.
 */
public class SecurityFactory
{
	/** The property of a token manager's settings that holds its key */
	private static final String SHARED_KEY = "sharedKey";

	/** @return a token manager keyed with the site's key */
	public static TokenManager newTokenManager() throws AGSSecurityException, AdminException
	{
		Map<String, String> config = new HashMap<String, String>();
		config.put(SHARED_KEY, SiteManager.getInstance().getConfigStore().getSiteKey());
		TokenManager tokenManager = new AGSTokenManager();
		tokenManager.initialize(config, null, null);
		return tokenManager;
	}
}
