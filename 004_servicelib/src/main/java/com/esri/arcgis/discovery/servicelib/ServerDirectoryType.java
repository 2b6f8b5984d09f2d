package com.esri.arcgis.discovery.servicelib;

/**
 * The kinds of server directories.
 */
public enum ServerDirectoryType
{
	CACHE,
	INDEX,
	JOBS,
	JOBREGISTRY,
	KML,
	OUTPUT
}
