package com.esri.arcgis.discovery.servicelib;

/**
 * Where a server context runs: in this JVM, or in a JVM of its own.
 */
public enum ServerContextType
{
	INPROC,
	LOW_ISOLATION,
	HIGH_ISOLATION
}
