package com.esri.arcgis.discovery.admin.system.platformservices;

/**
 * The kinds of platform services.
 */
public enum PlatformServiceType
{
	COMPUTE_PLATFORM, SYNCHRONIZATION_SERVICE
}
