package com.esri.arcgis.discovery.admin.security;

/**
 * Where a request comes from, to check a token against.
 */
public interface RequestParams
{
	String getRemoteIPAddr();

	String getxForwardedFor();

	String getReferer();
}
