package com.esri.arcgis.discovery.security.token.handler;

/**
 * Thrown when the token handler cannot be created.
 */
public class TokenHandlerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public static boolean b;

	public TokenHandlerException(String message)
	{
		super(message);
	}
}
