package com.esri.arcgis.discovery.admin.system;

/**
 * The kinds of the site's server directories.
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
