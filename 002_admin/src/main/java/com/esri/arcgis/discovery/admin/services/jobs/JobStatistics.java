/*
 * Carries four job counters (total, cancelled, failed and succeeded), set through chainable
 * setters and written by the static toJSON into a flat JSON object of four numbers. The counts are
 * stored independently, and nothing checks that the three outcome counts add up to the total.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class JobStatistics {

	private int totalNumberOfJobs;

	private int numberOfJobsCancelled;

	private int numberOfJobsFailed;

	private int numberOfJobsSucceeded;

	private static final String jsonKeyA = decode(""); //$NON-NLS-1$
	private static final String jsonKeyB = decode(""); //$NON-NLS-1$
	private static final String jsonKeyC = decode(""); //$NON-NLS-1$
	private static final String jsonKeyD = decode(""); //$NON-NLS-1$

	/**
	 * Output keys produced by this class's own decode masks when the class loads. toJSON reads
	 * them by index, so the array order decides which counter lands under which key.
	 */
	private static final String[] jsonKeys = { decode("\125\077\142\156\025\127"), decode("\120\077\145\141\025\137\062\156\146"), decode("\100\053\150\141\025\126\072\156\146"), decode("\107\061\177\143\034") };

	// Decodes a string constant stored XOR-masked in the class file.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			// Works like the decode in JobSearchResults but with this class's five masks:
			// character n is XORed with the mask for n % 5, so index 3 uses 2 and index 5 wraps
			// back to 51.
			switch (n % 5) {
				case 0:
					mask = 51;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 11;
					break;
				case 3:
					mask = 2;
					break;
				default:
					mask = 112;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}


	public int getTotalNumberOfJobs() {
		return totalNumberOfJobs;
	}

	public JobStatistics setTotalNumberOfJobs(int totalNumberOfJobs) {
		this.totalNumberOfJobs = totalNumberOfJobs;
		return this;
	}

	public int getNumberOfJobsCancelled() {
		return numberOfJobsCancelled;
	}

	public JobStatistics setNumberOfJobsCancelled(int numberOfJobsCancelled) {
		this.numberOfJobsCancelled = numberOfJobsCancelled;
		return this;
	}

	public int getNumberOfJobsFailed() {
		return numberOfJobsFailed;
	}

	public JobStatistics setNumberOfJobsFailed(int numberOfJobsFailed) {
		this.numberOfJobsFailed = numberOfJobsFailed;
		return this;
	}

	public int getNumberOfJobsSucceeded() {
		return numberOfJobsSucceeded;
	}

	public JobStatistics setNumberOfJobsSucceeded(int numberOfJobsSucceeded) {
		this.numberOfJobsSucceeded = numberOfJobsSucceeded;
		return this;
	}


	public static JSONObject toJSON(final JobStatistics jobStats) {
		// Args.checkForNull is applied first. The getters then supply plain ints, so a zero count
		// is written as 0 rather than left out.
		Args.checkForNull(jobStats);

		JSONObject statsJson = new JSONObject();

		statsJson.put(jsonKeys[3], jobStats.getTotalNumberOfJobs());
		statsJson.put(jsonKeys[1], jobStats.getNumberOfJobsCancelled());		
		statsJson.put(jsonKeys[0], jobStats.getNumberOfJobsFailed());
		statsJson.put(jsonKeys[2], jobStats.getNumberOfJobsSucceeded());

		return statsJson;
	}

}
