package com.esri.arcgis.discovery.admin.security;

/**
 * How users prove who they are.
 */
public enum AuthenticationMode
{
	ARCGIS_TOKEN, WEB_ADAPTOR_AUTHENTICATION, ARCGIS_PORTAL_TOKEN
}
