package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a server context cannot take more objects: it is disabled or already set up.
 */
public class AGSCapacityException extends AGSException
{
	private static final long serialVersionUID = 1L;

	public AGSCapacityException(String message)
	{
		super(message);
	}
}
