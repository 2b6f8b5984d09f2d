package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kinds of data items: folders (file shares), enterprise geodatabases and cloud stores; IGNORE marks the
 * placeholder items the dataspace searches with.
 */
public enum DataItemType {
  FOLDER, EGDB, CLOUD_STORE, IGNORE
}
