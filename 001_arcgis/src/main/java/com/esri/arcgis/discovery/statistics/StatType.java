package com.esri.arcgis.discovery.statistics;

/**
 * The kinds of statistics a statistics store keeps, each in files of its own.
 */
public enum StatType {
	USAGE_STAT, INSTANCE_STAT, LIFECYCLE_STAT
}
