/*
 * Helpers for job bookkeeping on disk: reading file times, converting between epoch milliseconds
 * and date strings, listing job directories by age, and pulling a status character, a JSON report
 * and timestamps out of job files. Every date helper uses one pattern, jsonKeys[12], so strings
 * written by one parse back in the others. Failures while reading a status or results file are
 * logged at debug level and become -1 or null instead of exceptions.
 */
package com.esri.arcgis.discovery.admin.services.jobs.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.ObjectUtils;

public class JobsUtil {

    public static int callCount;
	private static final String stringA = decode("");
	private static final String stringB = decode("");
	private static final String stringC = decode("");
	private static final String stringD = decode("");
	private static final String stringE = decode("");
	private static final String stringF = decode("");
	private static final String stringG = decode("");

	/**
	 * Built by decode at class load and referenced by index. Index 12 is the date pattern and 11
	 * the charset name passed to readFileToString. The rest match text inside job files or name
	 * the map keys.
	 */
	private static final String[] jsonKeys = { decode("\116\167\142\076\010\130\147\043\055\010"), decode("\021"), decode("\116\166\141\041\025\111\127\152\041\031"), decode("\131\146\160\057\016\124\163\167\045\023\123"), decode("\130\160\161\045\066\122\141\112\050"), decode("\134\167"),
			decode("\167\154\141\154\065\171"), decode("\116\167\142\076\010\151\152\156\051"), decode("\120\146\160\077\035\132\146\160"), decode("\127"), decode("\116\140\161\055\010\136\153"), decode("\150\127\105\141\104"), decode("\104\172\172\065\121\160\116\056\050\030\035\113\113\166\021\120\071\160\077\122\156\120\120") };

	/**
	 * SimpleDateFormat keeps mutable state while formatting and parsing, so each thread gets its
	 * own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(jsonKeys[12]));
	
	private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	// Decodes a string constant stored XOR-masked in the class file.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 61;
					break;
				case 1:
					mask = 3;
					break;
				case 2:
					mask = 3;
					break;
				case 3:
					mask = 76;
					break;
				default:
					mask = 124;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

	public static String getCreationTime(File file) throws IOException {
		BasicFileAttributes attrs;
		attrs = Files.getFileAttributeView(Paths.get(file.getAbsolutePath()), BasicFileAttributeView.class)
				.readAttributes();
		FileTime fileTime = attrs.creationTime();
		return dateFormat.get().format(fileTime.toMillis());
	}


	public static String getLastModifiedTime(File file) throws IOException {		
		// File.lastModified returns 0 for a missing or unreadable file, so such a file formats as
		// the epoch origin instead of failing.
		long lastModifiedTime = file.lastModified();
		return dateFormat.get().format(lastModifiedTime);
	}

	public static long getLastModifiedTimeAsEpoch(File file) throws IOException {		
		return file.lastModified();
	}


	
	public static long getCreationTimeAsEpoch(File file) throws IOException {
		BasicFileAttributes attrs;
		attrs = Files.getFileAttributeView(Paths.get(file.getAbsolutePath()), BasicFileAttributeView.class)
				.readAttributes();
		FileTime fileTime = attrs.creationTime();

		return fileTime.toMillis();
	}

	/**
	 * Returns null for null input. Otherwise it parses with the shared pattern and throws
	 * ParseException when the text does not fit. It round-trips with dateAsStringFromEpochTime
	 * only to the precision the pattern keeps.
	 */
	public static Long dateAsStringToEpochTime(String dateAsString) throws ParseException {
		Long epochTime = null;

		if (ObjectUtils.allNotNull(dateAsString)) {
			Date date = dateFormat.get().parse(dateAsString);
			if (ObjectUtils.allNotNull(date)) {
				epochTime = date.getTime();
			}
		}

		return epochTime;
	}

	public static String dateAsStringFromEpochTime(Long epochTime) {
		String dateAsString = null;

		if (ObjectUtils.allNotNull(epochTime)) {
			Date date = new Date(epochTime);
			dateAsString = dateFormat.get().format(date);
		}

		return dateAsString;
	}

	public static List<String> getFileNamesInDirectory(String pathName) throws Exception {
		List<String> results = new ArrayList<String>();

		File[] files = new File(pathName).listFiles();
		//If this pathname does not denote a directory, then listFiles() returns null. 
		Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

		for (File file : files) {
			try {
				if (file.isDirectory()) {
					// Only directories are kept. A directory whose name equals jsonKeys[10],
					// ignoring case, is kept only if its name also contains jsonKeys[9].
					if (!file.getName().equalsIgnoreCase(jsonKeys[10])) {
						results.add(file.getName());
					} else if (file.getName().contains(jsonKeys[9])) {
						results.add(file.getName());
					}
				}
			} catch (Exception e) {
				throw e;
			}			
		}

		return results;
	}


	public static int readStatus(File filePath) {
		int fileStatus = -1;
		FileReader fileReader = null;

		try {
			if (filePath.exists()) {				
				fileReader = new FileReader(filePath);
				// Reads just the first character and returns its code, not its digit value: a file
				// starting with '3' gives 51. A missing file, an empty file or a read error all
				// give -1.
				fileStatus = fileReader.read();
			}
		} catch (Exception e) {
			logger.debug(e);
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();				
				}
			} catch (IOException e) {
					logger.debug(e);
				}
			}

		return fileStatus;
	}


	public static JSONObject readResults(File filePath) {
		JSONObject results = null;		
		
		try {
			if (filePath.exists()) {				
				String jsonStr = FileUtils.readFileToString(filePath, jsonKeys[11]);
				// Parsing starts at the second '{' in the text, skipping the first brace and
				// everything before it. With fewer than two braces the index is -1, substring
				// throws, and the exception is logged, so the method returns null.
				int firstIndex = jsonStr.indexOf("{", jsonStr.indexOf("{") + 1);
				jsonStr = jsonStr.substring(firstIndex, jsonStr.length());				
				results = new JSONObject(jsonStr);
			}
		} catch (Exception e) {
			logger.debug(e);
		}
		
		return results;
	}
	

	public static Map<String, String> readTimeStamps(JSONObject jobReport) throws ParseException {
		Map<String, String> results = new HashMap<String, String>();
		String esriJobId = null;
		String submitTime = null;
		String startTime = null;

		JSONArray messages = (JSONArray) jobReport.opt(jsonKeys[8]);

		for (int i = 0; i < messages.length(); i++) {
			String message = messages.getJSONObject(i).optString(jsonKeys[3]);

			if (ObjectUtils.allNotNull(message)) {
				// Later matching messages overwrite earlier ones, and a value never found stays
				// null in the map. For an id message such as "X: 42", the colon is at 1, so
				// substring(3) gives "42".
				if (message.contains(jsonKeys[6])) {
					esriJobId = message.substring(message.indexOf(":") + 2, message.length());
				} else if (message.contains(jsonKeys[0])) {
					// Start time runs from three characters past where jsonKeys[5] begins up to
					// the first " (". Submit time is the text inside the first parentheses, from
					// just after its first space up to jsonKeys[1].
					startTime = (message.substring(message.indexOf(jsonKeys[5]) + 3, message.indexOf(" (")));
					String processSubTime = message.substring(message.indexOf("(") + 1, message.indexOf(")"));      
					processSubTime = processSubTime.substring(processSubTime.indexOf(" ") + 1, processSubTime.indexOf(jsonKeys[1]));
					submitTime = (processSubTime);
				}
			}
		}
		results.put(jsonKeys[4], esriJobId);
		results.put(jsonKeys[7], startTime);
		results.put(jsonKeys[2], submitTime);		
		
		return results;
	}

}
