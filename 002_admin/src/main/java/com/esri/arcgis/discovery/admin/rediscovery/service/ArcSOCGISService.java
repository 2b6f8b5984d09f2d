package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.servicelib.ServerContextType;

/**
 * An instance of a service hosted in an ArcSOC process of its own: the isolated server context that
 * ServerContextFactory starts.
 */
public class ArcSOCGISService extends GISService
{
	@Override
	protected ServerContextType getContextType()
	{
		return ServerContextType.HIGH_ISOLATION;
	}
}
