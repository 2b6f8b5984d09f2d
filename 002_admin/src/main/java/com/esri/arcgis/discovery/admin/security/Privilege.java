package com.esri.arcgis.discovery.admin.security;

/**
 * What a permission allows on a resource of the site.
 */
public enum Privilege
{
	ACCESS
}
