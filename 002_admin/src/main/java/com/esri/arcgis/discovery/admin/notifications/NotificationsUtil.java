package com.esri.arcgis.discovery.admin.notifications;

import java.util.Map;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Announces an event of the site, with its parameters, in the site's administrative log.
 */
public class NotificationsUtil
{
	private static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	public static void notify(Notifications notification, Map<String, String> parameters)
	{
		logger.debug(notification.name() + " " + parameters);
	}
}
