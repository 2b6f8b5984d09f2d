package com.esri.arcgis.discovery.logging.query;

/**
 * The product whose logs a query filter is applied to.
 */
public enum LogQueryType
{
	SERVER, PORTAL
}
