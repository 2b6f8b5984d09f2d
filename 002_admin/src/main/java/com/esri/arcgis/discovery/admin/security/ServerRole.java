package com.esri.arcgis.discovery.admin.security;

/**
 * The role of the server: on its own, or federated with a portal.
 */
public enum ServerRole
{
	STANDALONE_SERVER, FEDERATED_SERVER
}
