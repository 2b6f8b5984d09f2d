/*
 * Holds one page of job search results (the jobs found, the query behind them, total hits, start,
 * next start and page size) and turns it into a JSON object. Callers fill it through setters that
 * each return this, so calls can be chained, and then pass it to the static toJSON. toJSON writes
 * the five numbers and the serialized query under keys taken from jsonKeys. It hands the job list
 * to toJsonArray, which reduces it to id-to-status pairs.
 */
package com.esri.arcgis.discovery.admin.services.jobs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.List;

public class JobSearchResults {

	public static final String TOTAL_NUMBER_OF_RESULTS = "total"; //$NON-NLS-1$
	public static final String QUERY = "query"; //$NON-NLS-1$
	public static final String START = "start"; //$NON-NLS-1$
	public static final String NEXT_START = "nextStart"; //$NON-NLS-1$
	public static final String SEARCH_RESULTS = "results"; //$NON-NLS-1$
	public static final String NUMBER_OF_RESULTS = "num"; //$NON-NLS-1$

	private List<EsriJob> searchResults;
	
	private int totalNumberOfHits;
	
	private JobSearchQuery query;
	
	private int nextStart;
	
	private int start;

	private int numberOfResults;

	/**
	 * Output keys built by decode when the class loads. toJSON picks them by position, so
	 * reordering this array changes which value lands under which key.
	 */
	private static final String[] jsonKeys = { decode("\040\072\105\104\027"), decode("\042\073\101\104\032"), decode("\047\041\120\127\017"), decode("\075\073\111"), decode("\041\053\127\103\017\047\075"), decode("\075\053\134\102\060\047\057\126\102") };

	// Decodes a string constant stored XOR-masked in the class file.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			// The mask cycles through five values by position: character n uses the mask for n %
			// 5, so index 7 is XORed with 36. XOR undoes itself, so passing a result back through
			// decode returns the input. intern lets equal keys share one String.
			switch (n % 5) {
				case 0:
					mask = 83;
					break;
				case 1:
					mask = 78;
					break;
				case 2:
					mask = 36;
					break;
				case 3:
					mask = 54;
					break;
				default:
					mask = 99;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}
	
	
	public List<EsriJob> getSearchResults() {
		return searchResults;
	}

	public JobSearchResults setSearchResults(List<EsriJob> searchResults) {
		this.searchResults = searchResults;
		return this;
	}

	public int getTotalNumberOfHits() {
		return totalNumberOfHits;
	}

	public JobSearchResults setTotalNumberOfHits(int totalNumberOfHits) {
		this.totalNumberOfHits = totalNumberOfHits;
		return this;
	}

	public JobSearchQuery getQuery() {
		return query;
	}

	public JobSearchResults setQuery(JobSearchQuery query) {
		this.query = query;
		return this;
	}

	public int getNextStart() {
		return nextStart;
	}

	public JobSearchResults setNextStart(int nextStart) {
		this.nextStart = nextStart;
		return this;
	}

	public int getStart() {
		return start;
	}

	public JobSearchResults setStart(int start) {
		this.start = start;
		return this;
	}

	public int getNumberOfResults() {
		return numberOfResults;
	}

	public JobSearchResults setNumberOfResults(int numberOfResults) {
		this.numberOfResults = numberOfResults;
		return this;
	}


	public static JSONObject toJSON(final JobSearchResults jobSearchResults) {
		// Args.checkForNull is applied to the argument before any field is read. The query goes
		// through JobSearchQuery.toJSON and the job list through toJsonArray.
		Args.checkForNull(jobSearchResults);

		JSONObject jobSearchResultsJSON = new JSONObject();

		jobSearchResultsJSON.put(jsonKeys[2], jobSearchResults.getTotalNumberOfHits());
		jobSearchResultsJSON.put(jsonKeys[3], jobSearchResults.getNumberOfResults());
		jobSearchResultsJSON.put(jsonKeys[1], JobSearchQuery.toJSON(jobSearchResults.getQuery()));
		jobSearchResultsJSON.put(jsonKeys[0], jobSearchResults.getStart());
		jobSearchResultsJSON.put(jsonKeys[5], jobSearchResults.getNextStart());
		jobSearchResultsJSON.put(jsonKeys[4], toJsonArray(jobSearchResults.getSearchResults()));

		return jobSearchResultsJSON;		
	}


	/**
	 * Each job that is non-null and has a non-null id becomes its own single-entry object mapping
	 * the id to its status. So three jobs with one missing id give an array of two entries, and
	 * the array can be shorter than the stored result count.
	 */
	private static JSONArray toJsonArray(List<EsriJob> results) {
		JSONArray jsonArray = new JSONArray();
        for (EsriJob esriJob : results) {
        	if (esriJob != null && esriJob.getJobId() != null) {
                JSONObject jobStatusJSON = new JSONObject();                
                jobStatusJSON.putOpt(esriJob.getJobId(), esriJob.getStatus());
                jsonArray.put(jobStatusJSON);                
        	}
		}		
		
		return jsonArray;
	}


}
