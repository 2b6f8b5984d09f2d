package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Finds the log files of this machine.
 */
public class LogManager
{
	/** @return the folder of this machine's logs: the log service's log folder, then the machine's name */
	public static String getLogHomeDir()
	{
		return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir()).getConfig().getLogDir() + IPUtil.getFQLocalHost();
	}
}
