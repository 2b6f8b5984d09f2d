package com.esri.arcgis.discovery.admin.dataspace;

/** The outcome of registering a data item with the dataspace. */
public enum DataItemRegisterResult {
  SUCCESS, EXISTS, PARENT_NOT_REGISTERED
}
