package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * A resource of the site that permissions are given on: a service, by its path services/[folder/]name.type.
 */
public class Resource
{
	private final String path;

	public Resource(String folderName, String serviceName, String type)
	{
		path = "services/" + ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, type);
	}

	public String getPath()
	{
		return path;
	}
}
