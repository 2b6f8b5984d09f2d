package com.esri.arcgis.discovery.admin.services.jobs;

import java.util.Map;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A search of the jobs of geoprocessing services: its parameters by name.
 */
public class JobSearchQuery
{
	private final Map<String, String> parameters;

	public JobSearchQuery(Map<String, String> parameters)
	{
		this.parameters = parameters;
	}

	/** @return the query's parameters as a JSON object, or null for no query */
	public static JSONObject toJSON(JobSearchQuery query)
	{
		return query == null ? null : new JSONObject(query.parameters);
	}
}
