package com.esri.arcgis.discovery.admin.security;

/**
 * The store of the site's users.
 */
public interface UserStore
{
}
