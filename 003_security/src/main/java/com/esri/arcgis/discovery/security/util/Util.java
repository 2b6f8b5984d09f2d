package com.esri.arcgis.discovery.security.util;

/**
 * Values the token filter and handler share.
 */
public class Util
{
	public static boolean b;

	/** The web context URL of the site, from its system properties */
	public static String webContextUrl;
}
