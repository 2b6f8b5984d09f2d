package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

/**
 * Helpers for the jobs of geoprocessing services.
 */
public class GPJobUtil
{
	/**
	 * @param jobDirLocation the service's jobs directory, in a cloud store registered with the site
	 * @return the settings of the cloud job store the geoprocessing engine uses for the service's jobs
	 */
	public static JSONObject processCloudStoreJobDir(String jobDirLocation, Service service, Logger logger) throws AdminException
	{
		throw new AdminException("The jobs directory " + jobDirLocation + " of " + service.getName()
				+ " lies in a cloud store, which the geoprocessing engine reads; the engine is not available");
	}
}
