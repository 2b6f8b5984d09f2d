package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a service's server object cannot be activated to handle a request.
 */
public class AGSActivationException extends AGSException
{
	private static final long serialVersionUID = 1L;

	public AGSActivationException(String message)
	{
		super(message);
	}
}
