package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Collection;

/**
 * Manages the data items of the site: each operation works on the dataspace that the configuration store
 * keeps, and saves it back when it changed it.
 */
public class DataspaceManager implements ResourceManager {

  private ConfigStore configStore = null;

  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    this.configStore = configStore;
  }

  @Override
  public void refresh(ConfigStore configStore) throws AdminException {
    this.configStore = configStore;
  }

  @Override
  public void cleanup() throws AdminException {
  }

  @Override
  public ConfigStore getConfigStore() {
    return configStore;
  }

  public synchronized DataItemRegisterResult registerItem(DataItem item) throws AdminException {
    Dataspace dataspace = configStore.getDataspace();
    DataItemRegisterResult result = dataspace.registerItem(item);
    if (result == DataItemRegisterResult.SUCCESS) configStore.putDataspace(dataspace);
    return result;
  }

  public synchronized DataItemUnregisterResult unregisterItem(String path) throws AdminException {
    Dataspace dataspace = configStore.getDataspace();
    DataItemUnregisterResult result = dataspace.unregisterItem(path);
    if (result == DataItemUnregisterResult.SUCCESS) configStore.putDataspace(dataspace);
    return result;
  }

  /** @return the item, or null if the site has no item at the path */
  public DataItem findItemByPath(String path) throws AdminException {
    return configStore.getDataspace().findItemByPath(path);
  }

  public Collection<DataItem> findItems(DataItemFilter filter) throws AdminException {
    return configStore.getDataspace().findItems(filter);
  }
}
