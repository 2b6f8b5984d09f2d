package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A query of a metric: {"resourceURIs": [...], "metrics": [...]}, the resources (such as "services/" or
 * "services/Maps/Roads.MapServer") and the kinds of statistics reported for them.
 */
public class MetricQuery {
	private static final String RESOURCES = "resourceURIs";
	private static final String METRIC_TYPES = "metrics";

	public String[] resources;
	public String[] metrictypes;

	MetricQuery(JSONObject json) {
		resources = strings(json.optJSONArray(RESOURCES));
		metrictypes = strings(json.optJSONArray(METRIC_TYPES));
	}

	private static String[] strings(JSONArray array) {
		String[] strings = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.getString(i);
		}
		return strings;
	}
}
