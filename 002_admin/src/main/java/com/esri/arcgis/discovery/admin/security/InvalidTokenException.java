package com.esri.arcgis.discovery.admin.security;

/**
 * Thrown for a token that is not valid.
 */
public class InvalidTokenException extends AGSSecurityException
{
	private static final long serialVersionUID = 1L;

	public InvalidTokenException(String message)
	{
		super(message);
	}

	public InvalidTokenException(Throwable cause)
	{
		super(cause);
	}
}
