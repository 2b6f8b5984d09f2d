package com.esri.arcgis.discovery.admin.system;

/**
 * The status of an asynchronous administrative job.
 */
public enum AsyncJobStatus
{
	/**
	 * The cluster test polls a job until it reads COMPLETED, comparing by identity.
	 */
	EXECUTING, CANCELLING, CANCELLED, COMPLETED
}
