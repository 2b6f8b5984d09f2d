package com.esri.arcgis.discovery.admin.services;

/**
 * The manager of the server object extensions of the site, whose files {@link ExtensionFilter} picks out.
 */
public class ExtensionManager
{
}
