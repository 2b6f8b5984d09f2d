package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A usage metric of the site: the statistics of which resources it reports, over which time and in which bins.
 * It is kept as the JSON it was defined with:
 * {"reportname", "since" (LAST_HOUR ... LAST_YEAR, or CUSTOM with "from" and "to" in milliseconds),
 * "aggregationInterval" (minutes a bin spans; chosen from the time span when left out), "queries", "metadata"}.
 */
public class Metric {
	private static final String NAME = "reportname";
	private static final String SINCE = "since";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String AGGREGATION_INTERVAL = "aggregationInterval";
	private static final String QUERIES = "queries";
	private static final String METADATA = "metadata";

	private String name;
	private String since;
	private long dateFrom;
	private long dateTo;
	private int aggregationInterval;
	private JSONObject metadata;
	private MetricQuery[] metricQueries;
	private String json;

	public static Metric fromJSONString(String json) {
		JSONObject object = new JSONObject(json);
		Metric metric = new Metric();
		metric.name = object.getString(NAME);
		metric.since = object.getString(SINCE);
		metric.setDateRange(object.optLong(FROM), object.optLong(TO));
		metric.aggregationInterval = object.optInt(AGGREGATION_INTERVAL, -1);
		metric.metadata = object.optJSONObject(METADATA);
		JSONArray queries = object.optJSONArray(QUERIES);
		metric.metricQueries = new MetricQuery[queries == null ? 0 : queries.length()];
		for (int i = 0; i < metric.metricQueries.length; i++) {
			metric.metricQueries[i] = new MetricQuery(queries.getJSONObject(i));
		}
		metric.json = json;
		return metric;
	}

	public String getMetricName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSince() {
		return since;
	}

	public void setSince(String since) {
		this.since = since;
	}

	public long getDateFrom() {
		return dateFrom;
	}

	public long getDateTo() {
		return dateTo;
	}

	public void setDateRange(long dateFrom, long dateTo) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}

	/** @return the minutes a bin spans, or -1 to choose them from the time span */
	public int getAggregationInterval() {
		return aggregationInterval;
	}

	public void setAggregationInterval(int aggregationInterval) {
		this.aggregationInterval = aggregationInterval;
	}

	public JSONObject getMetadata() {
		return metadata;
	}

	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	public MetricQuery[] getMetricQueries() {
		return metricQueries;
	}

	public void setMetricQueries(MetricQuery[] metricQueries) {
		this.metricQueries = metricQueries;
	}

	/** @return the JSON the metric is kept as */
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
