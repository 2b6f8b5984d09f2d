package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a service does not start within its maximum startup time.
 */
public class AGSStartupTimeoutException extends AGSException
{
	private static final long serialVersionUID = 1L;

	public AGSStartupTimeoutException(String message)
	{
		super(message);
	}
}
