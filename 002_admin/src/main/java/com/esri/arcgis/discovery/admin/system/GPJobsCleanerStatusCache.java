/*
 * Caches a status code and a last-modified time for each job directory under a service directory,
 * and saves the cache to a comma-separated file in that directory. The constructor loads that
 * file, and store writes the whole map back to it. loadEntry fills in a missing or outdated entry
 * by reading the job's own status file. isJobExpired then picks a timeout based on the status
 * code. markFailed writes a status of 5 to the job's file, which readStatus later reads back as 5.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class GPJobsCleanerStatusCache {
	private final File serviceDir;
	private final long directoryTimeout;
	private final long serviceTimeout;
	private Logger logger;

	/**
	 * Keyed by job name; entries come from the saved file or from loadEntry, and stay until remove
	 * is called.
	 */
	private HashMap<String, StatusEntry> statusByJob;

	private String statusFilePath;

	/**
	 * Status reported for a job whose status file does not exist.
	 */
	public static final int INVALID = -1;

	private static final String SEPARATOR = ",";
	private static final String[] labels;

	static {
		String[] s = new String[] {
			unmask(""),
			unmask(""),
			unmask("\042\031\167\011\171\074\027\141\017\171\146\022\164\016"),
			unmask("\073\002\164\016\177\073\130\161\033\176")
		};
		labels = s;
	}

	// Strings are stored XOR-masked with a repeating five-character key
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 118;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 10;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Immutable pair; lastModified is in milliseconds, taken from File.lastModified or parsed from
	 * the saved file.
	 */
	private class StatusEntry {
		public final long lastModified;
		public final int status;

		public StatusEntry(long lastModified, int status) {
			this.lastModified = lastModified;
			this.status = status;
		}
	}

	public GPJobsCleanerStatusCache(File serviceDir, long directoryTimeout, long serviceTimeout) {
		this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

		this.serviceDir = serviceDir;
		this.directoryTimeout = directoryTimeout;
		this.serviceTimeout = serviceTimeout;
		try {
			statusFilePath = serviceDir.getAbsoluteFile() + File.separator + labels[2];

			statusByJob = new HashMap<>();
			File statusFile = new File(statusFilePath);

			if (statusFile.exists()) {
				String content = FileUtil.readFileAsString(statusFilePath);

				String[] lines = content.split("\n");

				for (String line : lines) {
					String[] fields = line.split(SEPARATOR);
					try {
						// Lines that do not split into exactly three fields are skipped, so an
						// empty file adds nothing; a bad number ends loading but keeps the entries
						// read before it.
						if (fields.length == 3) {
							statusByJob.put(fields[0], new StatusEntry(Long.parseLong(fields[1]), Integer.parseInt(fields[2])));
						}
					} catch (Exception e) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			// Creates an empty map only if the failure happened before the map existed; entries
			// already parsed are kept.
			try {
				if (statusByJob == null) {
					statusByJob = new HashMap<>();
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

	/**
	 * Writes one "name,lastModified,status" line per entry; a failure is only logged at debug
	 * level.
	 */
	public void store() {
		try {
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<String, StatusEntry> e : statusByJob.entrySet()) {
				String jobName = e.getKey();
				StatusEntry statusEntry = e.getValue();
				sb.append(jobName);
				sb.append(SEPARATOR);
				sb.append(statusEntry.lastModified);
				sb.append(SEPARATOR);
				sb.append(statusEntry.status);
				sb.append("\n");
			}

			FileUtil.writeStringToFile(statusFilePath, sb.toString(), true);
		} catch (Exception e) {
			logger.debug(labels[0]);
			logger.debug(e);
		}
	}

	public boolean isJobExpired(String job) {
		StatusEntry entry = loadEntry(job);
		long timeout = Long.MAX_VALUE;

		// Negative codes (including INVALID), 0 to 3, 7 and 9 use the larger timeout; for example,
		// service 600000 and directory 300000 give 600000. Codes not listed keep Long.MAX_VALUE,
		// so they never expire.
		if ((entry.status <= 3) || (entry.status == 7) || (entry.status == 9)) {
			timeout = serviceTimeout > directoryTimeout ? serviceTimeout : directoryTimeout;
		}

		if ((entry.status == 4) || (entry.status == 5) || (entry.status == 6) || (entry.status == 8) || (entry.status == 10)) {
			timeout = directoryTimeout;
		}

		return (entry.lastModified < System.currentTimeMillis() - timeout);
	}

	public int getStatus(String job) {
		return loadEntry(job).status;
	}

	public void markFailed(String job) {
		writeFailedMarker(jobFile(job));
	}

	public void remove(String job) {
		statusByJob.remove(job);
	}

	/**
	 * A placeholder for a missing file is returned but not stored, so the file is checked again on
	 * the next call.
	 */
	private StatusEntry loadEntry(String job) {
		StatusEntry entry = statusByJob.get(job);

		if ((entry == null) || (isStale(entry))) {
			File file = jobFile(job);
			if (file.exists()) {
				entry = new StatusEntry(file.lastModified(), readStatus(file));

				statusByJob.put(job, entry);
			} else {
				entry = new StatusEntry(-1L, INVALID);
			}
		}

		return entry;
	}

	/**
	 * An entry is reloaded once it is older than directoryTimeout, even if a longer timeout
	 * applies to expiry.
	 */
	private boolean isStale(StatusEntry entry) {
		return entry.lastModified < System.currentTimeMillis() - directoryTimeout;
	}

	private File jobFile(String job) {
		String filePath = serviceDir.getAbsolutePath() + File.separator + job + File.separator + labels[3];
		return new File(filePath);
	}

	/**
	 * Returns the first character's code, not a parsed digit. It is 10 if the file is gone or
	 * reading fails, and -1 if the file is empty.
	 */
	private int readStatus(File file) {
		int status = 10;
		FileReader reader = null;
		try {
			if (file.exists()) {
				reader = new FileReader(file);
				status = reader.read();
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logger.debug(e.getMessage());
			}
		}

		return status;
	}

	private void writeFailedMarker(File file) {
		DataOutputStream dos = null;
		try {
			if (file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				dos = new DataOutputStream(fos);

				// The int 5 in little-endian order starts with byte 5, so readStatus reads this
				// marker as status 5.
				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(5);
				dos.write(bb.array());

				// writeBytes keeps only the low byte of each character.
				dos.writeBytes(labels[1]);
				dos.flush();
			}
		} catch (IOException e) {
			logger.debug(e.getLocalizedMessage());
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				logger.debug(e.getLocalizedMessage());
			}
		}
	}
}
