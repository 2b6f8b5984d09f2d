package com.esri.arcgis.discovery.admin.security;

/**
 * Thrown for a token past its expiration.
 */
public class ExpiredTokenException extends InvalidTokenException
{
	private static final long serialVersionUID = 1L;

	public ExpiredTokenException(String message)
	{
		super(message);
	}
}
