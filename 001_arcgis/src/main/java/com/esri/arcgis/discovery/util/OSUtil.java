package com.esri.arcgis.discovery.util;

/**
 * Operating system helpers.
 */
public class OSUtil
{
	private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	/** @return true on Windows */
	public static boolean isWindows()
	{
		return WINDOWS;
	}

	/** @return true where the server's Windows programs run under Wine: on every system but Windows */
	public static boolean isWine()
	{
		return !WINDOWS;
	}
}
