package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;

import java.util.List;

/**
 * The Interface LogServiceMXBean.
 */
public interface LogServiceMXBean {

	/**
	 * Configure.
	 * 
	 * @param cfg
	 *            the cfg
	 */
	public abstract void configure(LogConfig cfg);

	/**
	 * Gets the configuration.
	 * 
	 * @return the configuration
	 */
	public abstract LogConfig getConfiguration();

	/**
	 * Log.
	 * 
	 * @param logMessage
	 *            the log message
	 * @return the level
	 */
	public abstract Level log(LogMessage logMessage);

	/**
	 * Gets the startup time.
	 * 
	 * @return the startup time
	 */
	public abstract long getStartupTime();

	/**
	 * Gets the startup timestamp.
	 * 
	 * @return the startup timestamp
	 */
	public abstract String getStartupTimestamp();

	/**
	 * Stop.
	 */
	public abstract void stop();

	/**
	 * Reset current log.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public abstract void resetCurrentLog() throws Exception;

	/**
	 * Adds the statistics.
	 * 
	 * @param stats
	 *            the stats
	 */
	public abstract void addStatistics(List<ServiceStatistics> stats);

}
