package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A manager of one kind of the site's resources. The SiteManager initializes each with the site's configuration
 * store when the site opens, refreshes it when the store changes and cleans it up when the site closes.
 */
public interface ResourceManager
{
	void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

	void refresh(ConfigStore configStore) throws AdminException;

	void cleanup() throws AdminException;

	ConfigStore getConfigStore();
}
