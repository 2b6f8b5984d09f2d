package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The manager of the site's dataspace, the data items registered with the site, that the SiteManager hands out to
 * the service management providers. Its members come with the dataspace (issue 6).
 */
public class DataspaceManager
{
}
