package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Response;

/**
 * The worker thread's answer once its server object has started, with the errors the start reported.
 */
public class StartupResponse extends Response
{
	private static final long serialVersionUID = 1L;

	private final String startupErrors;

	public StartupResponse(String startupErrors)
	{
		this.startupErrors = startupErrors;
	}

	public String getStartupErrors()
	{
		return startupErrors;
	}
}
