package com.esri.arcgis.discovery.admin.services;

/**
 * A folder of services of the site.
 */
public class Folder
{
	/** The name of the root folder */
	public static final String ROOT = "/";

	private final String name;
	private String description = null;

	public Folder(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
