package com.esri.arcgis.discovery.admin.security;

/**
 * A user of the site.
 */
public class User
{
	private final String username;
	private final String password;

	public User(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}
}
