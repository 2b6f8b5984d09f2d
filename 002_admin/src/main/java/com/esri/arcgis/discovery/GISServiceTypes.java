package com.esri.arcgis.discovery;

/**
 * Service types the administration treats apart; a constant's name is the type's name.
 */
public enum GISServiceTypes
{
	FeatureServer, GeometryServer, RelationalCatalogServer
}
