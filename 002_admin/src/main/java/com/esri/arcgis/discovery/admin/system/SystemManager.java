package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Manages the system settings of the site.
 */
public class SystemManager implements ResourceManager
{
	private ConfigStore configStore = null;

	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException
	{
		this.configStore = configStore;
	}

	public void refresh(ConfigStore configStore) throws AdminException
	{
		this.configStore = configStore;
	}

	public void cleanup() throws AdminException
	{
	}

	public ConfigStore getConfigStore()
	{
		return configStore;
	}

	public SystemProperties getProperties() throws AdminException
	{
		return configStore.getSystemProperties();
	}

	/** @return the site's deployment settings, the default ones if the site has none saved */
	public DeploymentConfig getDeploymentConfig() throws AdminException
	{
		DeploymentConfig config = configStore.getDeploymentConfig();
		return config == null ? new DeploymentConfig() : config;
	}

	public void setDeploymentConfig(DeploymentConfig config) throws AdminException
	{
		configStore.putDeploymentConfig(config);
	}

	/** @return the site's server directories of the type */
	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException
	{
		return configStore.getAllServerDirs(type);
	}
}
