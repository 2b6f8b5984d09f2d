/*
 * Formats each log record as its raw message text alone, adding no timestamp, level, source or
 * line separator.
 */
package com.esri.arcgis.discovery.logging.impl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The Class AGSFormatter.
 */
public class AGSFormatter extends Formatter {

	/* (non-Javadoc)
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(LogRecord record) {
		// The raw message is returned without resource-bundle localization or parameter
		// substitution, and a null message yields null.
		return record.getMessage();
	}
}
