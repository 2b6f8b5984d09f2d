package com.esri.arcgis.discovery.admin.services.startup;

/**
 * How the start of a service, or of one of its instances, ended.
 */
public enum ServiceStartupState
{
	STARTED,
	STARTED_WITH_ERRORS,
	FAILED,
	TIMEOUT
}
