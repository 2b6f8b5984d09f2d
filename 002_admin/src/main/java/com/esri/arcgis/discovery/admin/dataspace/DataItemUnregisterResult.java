package com.esri.arcgis.discovery.admin.dataspace;

/** The outcome of unregistering a data item from the dataspace. */
public enum DataItemUnregisterResult {
  SUCCESS, DOES_NOT_EXIST, HAS_REFERENCES
}
