/*
 * Holds a user's name and password, fixed at construction, plus a secret question and answer that
 * can be set later.
 */
package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A user of the site.
 */
public class User implements Serializable
{
	/**
	 * Fixed serial version, since users are carried inside serializable user store requests and
	 * responses.
	 */
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String password;
	private String secretQuestion;
	private String secretAnswer;

	public User(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public String getUsername()
	{
		return username;
	}

	/**
	 * SecurityManager compares this with the entered password using plain string equality.
	 */
	public String getPassword()
	{
		return password;
	}

	public void setSecretQuestion(String secretQuestion)
	{
		this.secretQuestion = secretQuestion;
	}

	public void setSecretAnswer(String secretAnswer)
	{
		this.secretAnswer = secretAnswer;
	}
}
