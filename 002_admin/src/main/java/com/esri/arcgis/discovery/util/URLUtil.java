package com.esri.arcgis.discovery.util;

/**
 * URL helpers.
 */
public class URLUtil
{
	/** @return the URL without its query, the part from the '?' on */
	public static String getUrlWithoutQueryParameters(String url)
	{
		// Only the first '?' counts: "a?b?c" gives "a"; a URL without one is returned unchanged.
		int query = url.indexOf('?');
		return query < 0 ? url : url.substring(0, query);
	}
}
