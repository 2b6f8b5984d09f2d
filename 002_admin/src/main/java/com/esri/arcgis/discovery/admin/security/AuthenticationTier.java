package com.esri.arcgis.discovery.admin.security;

/**
 * The tier that authenticates users.
 */
public enum AuthenticationTier
{
	GIS_SERVER, WEB_ADAPTOR, ARCGIS_PORTAL
}
