/*
 * Holds the indexing options file name, its XML template and defaults, and two static helpers for
 * start times. getDefaultStartTime formats the current time with the first date pattern and
 * appends the zone offset with a colon inserted. validateStartTime requires exactly one 'T'
 * separator, rejoins the two halves with a space and parses them with the second pattern, throwing
 * AdminException on any failure. Both helpers read and may change static state that DataSources
 * also uses.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IndexingOptions {

	public static final String INDEXING_OPTIONS_FILE = "IndexingOptions.xml";

	public static final String INDEXING_OPTIONS_STARTTIME = "starttime";

	public static final String INDEXING_OPTIONS_INCREMENTAL_INTERVAL = "incrementalinterval";

	public static final String INDEXING_OPTIONS_FULL_INTERVAL = "fullinterval";

	public static final int DEFAULT_INCREMENTAL_INTERVAL = 60;

	public static final int DEFAULT_FULL_INTERVAL = 1;

	/**
	 * Index 0 formats the default start time; index 1 parses times in validateStartTime.
	 */
	private static final String[] dateFormats;

	/**
	 * The placeholders {0}, {1} and {2} take the start time, incremental interval and full
	 * interval in that order.
	 */
	public static final String INDEXING_OPTIONS_XML = "<ns:IndexingOptions xsi:type=\"typens:IndexingOptions\" xmlns:ns=\"http://www.esri.com/schemas/ArcGIS/10.6.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:typens=\"http://www.esri.com/schemas/ArcGIS/10.6.1\"><StartTime>{0}</StartTime><IncrementalInterval>{1}</IncrementalInterval><FullInterval>{2}</FullInterval></ns:IndexingOptions>";

	static {
		dateFormats = new String[] { decode("\020\054\160\020\011\044\030\044\015\100\116\001\056\041\154\123\070\144\123\127\032"), decode("\020\054\160\020\011\044\030\044\015\100\111\035\101\123\111\004\157\172\032") };
	}

	// Reverses the XOR mask applied to the string constants
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 5) {
			case 0:
				mask = 105;
				break;
			case 1:
				mask = 85;
				break;
			case 2:
				mask = 9;
				break;
			case 3:
				mask = 105;
				break;
			default:
				mask = 36;
				break;
			}
			chars[k] = (char) (chars[k] ^ mask);
		}
		return new String(chars).intern();
	}

	public static String getDefaultStartTime() {
		int count = DataSources.counter;
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormats[0]);
		String date = sdf.format(new Date());

		// Pattern "Z" gives an offset such as +0530 with no colon.
		sdf = new SimpleDateFormat("Z");
		String time = sdf.format(new Date());

		int timeLen = time.length();
		// A five-character offset +0530 becomes +05:30; any other length is left unchanged.
		if (timeLen == 5) {
			time = time.substring(0, 3) + ":" + time.substring(3);
		}
		String str = date + time;
		if (SiteManager.G) {
			count += 1;
			DataSources.counter = count;
		}
		return str;
	}

	public static boolean validateStartTime(String dateStr) throws AdminException {
		int count = DataSources.counter;
		// Rejects strings with no 'T' and strings that start with 'T'.
		if (dateStr.indexOf("T") <= 0) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		String[] chunks = dateStr.split("T");
		// aTbTc splits into three parts and is rejected; aT splits into one part because trailing
		// empty strings are dropped.
		if (chunks.length != 2) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormats[1]);
		try {
			// Only ParseException is caught, and parse(String) need not consume the whole input.
			simpleDateFormat.parse(chunks[0] + " " + chunks[1]);
		} catch (ParseException e) {
			throw new AdminException(AgsadminLogCode.INVALID_START_TIME_FORMAT.message());
		}
		if (count != 0) {
			SiteManager.G = !SiteManager.G;
		}
		// Valid input always returns true; invalid input throws instead of returning false.
		return true;
	}
}
