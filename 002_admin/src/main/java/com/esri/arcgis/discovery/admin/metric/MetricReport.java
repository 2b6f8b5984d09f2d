package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.ServiceLifeTimeEvent;
import com.esri.arcgis.discovery.statistics.ServiceLifecycleEvents;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.Statistic;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The report of a metric: the statistics of each of its resources in each time bin, summed over the machines of
 * the site, and the creations and deletions of the services.
 */
public class MetricReport {
	private final TimeSpan[] binSpans;
	private final Metric metric;
	private final Map<String, ServiceStatistics[]> data = new TreeMap<String, ServiceStatistics[]>();
	private final Map<String, ServiceLifecycleEvents> lifecycleData = new TreeMap<String, ServiceLifecycleEvents>();

	public MetricReport(Set<String> resources, TimeSpan[] binSpans, Metric metric) {
		this.binSpans = binSpans;
		this.metric = metric;
		for (String resource : resources) {
			data.put(resource, new ServiceStatistics[binSpans.length]);
		}
	}

	/** Adds a machine's statistics, by resource and bin, to the report's. */
	public void addMachineData(HashMap<String, ServiceStatistics[]> machineData) {
		for (Map.Entry<String, ServiceStatistics[]> entry : machineData.entrySet()) {
			ServiceStatistics[] bins = data.get(entry.getKey());
			for (int i = 0; i < bins.length; i++) {
				ServiceStatistics stats = entry.getValue()[i];
				if (stats != null && bins[i] == null)
					bins[i] = new ServiceStatistics(stats);
				else if (stats != null)
					bins[i].include(stats);
			}
		}
	}

	/** Adds a machine's service creations and deletions, by service, to the report's. */
	public void addMachineLifecycleData(HashMap<String, ServiceLifecycleEvents> machineData) {
		for (Map.Entry<String, ServiceLifecycleEvents> entry : machineData.entrySet()) {
			if (lifecycleData.containsKey(entry.getKey()))
				lifecycleData.get(entry.getKey()).merge(entry.getValue());
			else
				lifecycleData.put(entry.getKey(), new ServiceLifecycleEvents(entry.getValue()));
		}
	}

	/** Puts the creations and deletions of each service in time order. */
	public void sort() {
		for (ServiceLifecycleEvents events : lifecycleData.values()) {
			events.sort();
		}
	}

	/**
	 * @return {"reportname", "metadata", "time-slices": [start of each bin], "report-data": {resource: [the
	 *         statistics of each bin, null where there are none]}, "lifecycle": {service: [{"time", "type"}]}}
	 */
	public JSONObject toJSON() {
		JSONObject report = new JSONObject();
		report.put("reportname", metric.getMetricName());
		report.put("metadata", metric.getMetadata());
		JSONArray slices = new JSONArray();
		for (TimeSpan span : binSpans) {
			slices.put(span.startTime());
		}
		report.put("time-slices", slices);
		JSONObject reportData = new JSONObject();
		for (Map.Entry<String, ServiceStatistics[]> entry : data.entrySet()) {
			JSONArray bins = new JSONArray();
			for (ServiceStatistics stats : entry.getValue()) {
				bins.put(stats == null ? JSONObject.NULL : toJSON(stats));
			}
			reportData.put(entry.getKey(), bins);
		}
		report.put("report-data", reportData);
		JSONObject lifecycle = new JSONObject();
		for (Map.Entry<String, ServiceLifecycleEvents> entry : lifecycleData.entrySet()) {
			JSONArray events = new JSONArray();
			for (ServiceLifeTimeEvent event : entry.getValue().getServiceLifetimeEvents()) {
				events.put(new JSONObject().put("time", event.getTime()).put("type", event.getType()));
			}
			lifecycle.put(entry.getKey(), events);
		}
		report.put("lifecycle", lifecycle);
		return report;
	}

	private static JSONObject toJSON(ServiceStatistics stats) {
		JSONObject json = new JSONObject();
		json.put("requestsReceived", stats.getRequestsReceived());
		json.put("requestsSucceeded", stats.getRequestsSucceeded());
		json.put("requestsFailed", stats.getRequestsFailed());
		json.put("requestsTimedOutWaiting", stats.getRequestsTimedOutWaiting());
		json.put("requestsTimedOutWorking", stats.getRequestsTimedOutWorking());
		json.put("usageTime", Statistic.toJSONObject(stats.getUsageTime()));
		json.put("waitTime", Statistic.toJSONObject(stats.getWaitTime()));
		json.put("responseTime", Statistic.toJSONObject(stats.getResponseTime()));
		json.put("runningInstances", Statistic.toJSONObject(stats.getRunningInstances()));
		return json;
	}
}
