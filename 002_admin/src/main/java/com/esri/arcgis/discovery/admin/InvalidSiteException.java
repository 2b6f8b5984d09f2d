package com.esri.arcgis.discovery.admin;

/**
 * Thrown when this machine's site, or its configuration store, cannot be found or is not valid.
 */
public class InvalidSiteException extends AdminException
{
	private static final long serialVersionUID = 1L;

	public InvalidSiteException(String message)
	{
		super(message);
	}

	public InvalidSiteException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
