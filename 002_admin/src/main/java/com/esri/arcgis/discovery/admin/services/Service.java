package com.esri.arcgis.discovery.admin.services;

/**
 * A service of the site: its name, its type, and the provider that hosts it (ArcObjects unless another is named).
 */
public class Service
{
	private static final String ARCOBJECTS_PROVIDER = "ArcObjects";

	private final String name;
	private final String type;
	private final String provider;

	public Service(String name, String type, String provider)
	{
		this.name = name;
		this.type = type;
		this.provider = provider;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	/** @return true if a provider other than ArcObjects hosts the service */
	public boolean isNonArcObjectsService()
	{
		return provider != null && !ARCOBJECTS_PROVIDER.equals(provider);
	}
}
