package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;

/**
 * A request for a service instance, with the fully qualified name of its service.
 */
public class ServiceRequest
{
	public final String fqsn;
	public final Request request;

	public ServiceRequest(String fqsn, Request request)
	{
		this.fqsn = fqsn;
		this.request = request;
	}
}
