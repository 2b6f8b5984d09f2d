package com.esri.arcgis.discovery.admin;

/**
 * The state of a resource of the site: a machine, cluster, service or platform service.
 */
public enum State
{
	/**
	 * The config store keeps these by name, so renaming a constant breaks reading stored
	 * documents.
	 */
	STARTING, STARTED, STOPPING, STOPPED, UNKNOWN
}
