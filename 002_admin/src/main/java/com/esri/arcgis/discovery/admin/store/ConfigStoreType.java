package com.esri.arcgis.discovery.admin.store;

/**
 * Where a configuration store keeps its documents.
 */
public enum ConfigStoreType
{
	FILESYSTEM, AMAZON, AZURE
}
