/*
 * A value object naming a service by folder, name and type; equals and hashCode both use all three
 * fields, so it works as a map or set key, and toString gives the classic path form.
 */
package com.esri.arcgis.discovery.admin.services;

import java.util.Objects;

import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * The fully qualified name of a service: its folder, name and type. Two are equal when all three are.
 */
public class FQServiceName
{
	private final String folderName;
	private final String serviceName;
	private final String type;

	public FQServiceName(String folderName, String serviceName, String type)
	{
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.type = type;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getType()
	{
		return type;
	}

	@Override
	public boolean equals(Object o)
	{
		// Objects.equals lets null parts match only null, so a null folder and "/" are different
		// names.
		if (!(o instanceof FQServiceName))
			return false;
		FQServiceName other = (FQServiceName) o;
		return Objects.equals(folderName, other.folderName) && Objects.equals(serviceName, other.serviceName)
				&& Objects.equals(type, other.type);
	}

	@Override
	public int hashCode()
	{
		// Built from the same three fields as equals, which keeps equal names in the same hash
		// bucket.
		return Objects.hash(folderName, serviceName, type);
	}

	@Override
	public String toString()
	{
		// The same text Resource puts after "services/" for permission paths.
		return ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, type);
	}
}
