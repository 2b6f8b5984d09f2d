package com.esri.arcgis.discovery.admin.site;

/**
 * The mode of the site: editable, or read-only while its configuration must not change.
 */
public class SiteMode
{
	public enum SITE_MODE
	{
		EDITABLE, READ_ONLY
	}
}
