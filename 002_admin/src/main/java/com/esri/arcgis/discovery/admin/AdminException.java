/*
 * Signals a failed administrative operation, with a message taken from a log code or given as
 * text, or with only a cause, optionally chaining the cause.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Thrown when an administrative operation on the site fails.
 */
public class AdminException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AdminException(LogCode code)
	{
		super(code.message());
	}

	public AdminException(LogCode code, Throwable cause)
	{
		super(code.message(), cause);
	}

	public AdminException(String message)
	{
		super(message);
	}

	public AdminException(Throwable cause)
	{
		super(cause);
	}

	public AdminException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
