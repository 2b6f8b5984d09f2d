package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a service does not answer a request within its maximum usage time.
 */
public class AGSUsageTimeoutException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public AGSUsageTimeoutException(String message)
	{
		super(message);
	}
}
