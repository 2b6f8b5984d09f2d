package com.esri.arcgis.discovery.logging.impl;

/**
 * The product a log service writes for; it decides the log file names and whether statistics are kept.
 */
public enum LogServiceType
{
	SERVER, PORTAL
}
