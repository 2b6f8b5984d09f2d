package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Manages the items uploaded to the site. The configuration store keeps them, so that they reach every machine of the
 * site.
 */
public class UploadsManager implements ResourceManager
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

	/** @return the uploaded item, its path on the server being its folder, or null if there is none of that ID */
	public Item getItem(String itemID) throws AdminException
	{
		return configStore.getUploadedItem(itemID);
	}
}
