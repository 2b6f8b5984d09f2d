package com.esri.arcgis.discovery.logging;

/**
 * The importance of a log message. The order is that of verbosity: a logger set to a level records
 * the messages of that level and of every level before it (OFF records none). STAT and IMPSTAT
 * mark statistics, which are recorded apart from the level.
 */
public enum Level
{
	OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG, STAT, IMPSTAT;

	/**
	 * Parses a level name, in any case.
	 *
	 * @param name the level's name
	 * @return the level
	 * @throws IllegalArgumentException if no level has that name
	 */
	public static Level parse(String name)
	{
		return valueOf(name.trim().toUpperCase());
	}
}
