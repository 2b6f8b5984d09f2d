package com.esri.arcgis.discovery.admin.security;

/**
 * A token: its encrypted text and its expiration time in milliseconds.
 */
public class Token
{
	private final String tokenString;
	private final String expires;

	public Token(String tokenString, String expires)
	{
		this.tokenString = tokenString;
		this.expires = expires;
	}

	public String getTokenString()
	{
		return tokenString;
	}
}
