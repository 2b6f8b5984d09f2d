package com.esri.arcgis.discovery.util.gp;

/**
 * Where the jobs of a geoprocessing service are kept.
 */
public class JobStoreUtil
{
	/** The prefix of a jobs directory in a cloud store registered with the site */
	private static final String CLOUD_STORES = "/cloudStores/";

	/** @return true if the jobs directory lies in a cloud store rather than in a folder */
	public static boolean isCloudJobDirectory(String jobDirectory)
	{
		return jobDirectory != null && jobDirectory.startsWith(CLOUD_STORES);
	}
}
