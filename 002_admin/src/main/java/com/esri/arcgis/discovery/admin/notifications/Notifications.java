package com.esri.arcgis.discovery.admin.notifications;

/**
 * The events of the site that the administrator announces.
 */
public enum Notifications
{
	MACHINE_ADDED_TO_CLUSTER,
	MACHINE_REMOVED_FROM_CLUSTER
}
