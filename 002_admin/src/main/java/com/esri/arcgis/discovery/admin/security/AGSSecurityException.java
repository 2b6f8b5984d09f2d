/*
 * Checked exception for failed security operations; the LogCode constructor takes its message from
 * the code's text and keeps the cause.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Thrown when a security operation fails.
 */
public class AGSSecurityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AGSSecurityException(String message)
	{
		super(message);
	}

	public AGSSecurityException(Throwable cause)
	{
		super(cause);
	}

	public AGSSecurityException(LogCode code, Throwable cause)
	{
		super(code.message(), cause);
	}
}
