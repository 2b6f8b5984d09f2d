package com.esri.arcgis.discovery.admin.security;

/**
 * What a token is issued for, or was found to hold: the user, the client and its id, the expiration, and
 * custom information.
 */
public class TokenParams
{
	private String username;
	private String client;
	private String id;
	private String expires;
	private String info;
	private String token;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getClient()
	{
		return client;
	}

	public void setClient(String client)
	{
		this.client = client;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getExpires()
	{
		return expires;
	}

	public void setExpires(String expires)
	{
		this.expires = expires;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public void setToken(String token)
	{
		this.token = token;
	}
}
