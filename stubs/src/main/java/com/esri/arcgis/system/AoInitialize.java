package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.system.AoInitialize, which checks out the
 * licence of a product. No licence can be had here: it answers that none is available.
 */
public class AoInitialize
{
	/** esriLicenseStatus.esriLicenseUnavailable */
	public static final int LICENSE_UNAVAILABLE = 30;

	/** @return the licence status: always that no licence is available */
	public int initialize(int productCode) throws IOException, AutomationException
	{
		return LICENSE_UNAVAILABLE;
	}
}
