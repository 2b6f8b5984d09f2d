package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Response;

/**
 * The response of a service instance or of the catalog.
 */
public class ServiceResponse
{
	public final Response response;

	public ServiceResponse(Response response)
	{
		this.response = response;
	}
}
