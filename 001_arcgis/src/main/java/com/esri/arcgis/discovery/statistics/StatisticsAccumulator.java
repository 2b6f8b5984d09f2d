/*
 * Keeps one ServiceStatistics per service name, creating each on first use through
 * lookupStatistic. addEvent routes a LogMessage by its source name and its numeric code, mapped
 * through StatLogCode, to the matching counter or timing method. addStats merges an already built
 * ServiceStatistics into the entry of the same name. getStatistics hands out a list snapshot, and
 * resetStatistics drops every entry.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsAccumulator {
	private Map<String, ServiceStatistics> statisticsByService;
	
	
	public StatisticsAccumulator() {
		statisticsByService = new HashMap<String, ServiceStatistics>();
	}
	
	public void addEvent(LogMessage message) {
		// The entry is created even when the code turns out to need no action.
		ServiceStatistics stat = lookupStatistic(message.getSource());
		// The long code is narrowed to int before lookup; enum values without a case here leave
		// the entry unchanged.
		switch(StatLogCode.fromCode((int) message.getCode())) {
		case REQUEST_RECEIVED:
			stat.receievedRequest();
			break;
		case SUCCESS:
			stat.requestSucceeded();
			break;
		case FAILED:
			stat.requestFailed();
			break;
		case WAIT_TIMEDOUT:
			stat.timedoutWaiting();
			break;
		case USAGE_TIMEDOUT:
			stat.timedoutWorking();
			break;
		case USAGE_TIME:
			try {
				// The elapsed text is parsed as a double; an unparsable value is printed to
				// standard output and the sample is dropped.
				stat.addUsageTime(Double.valueOf(message.getElapsed()));
			} catch(NumberFormatException ex) {
				System.out.println(message.getElapsed());
			}
			break;
		case WAIT_TIME:
			// The elapsed value may not parse as a number
			try {
				stat.addWaitTime(Double.valueOf(message.getElapsed()));
			} catch(NumberFormatException ex) {
				System.out.println(message.getElapsed());
			}
			break;
		case RESPONSE_TIME:
			try {
				stat.addResponseTime(Double.valueOf(message.getElapsed()));
			} catch(NumberFormatException ex) {
				System.out.println(message.getElapsed());
			}
			break;
		case INSTANCES_RUNNING:
			try { 
				stat.addRunningInstances(Double.valueOf(message.getElapsed()));
			}catch(NumberFormatException ne) {
				// Unlike the timing cases, an unparsable instance count is still recorded, as 0.0.
				stat.addRunningInstances(0.0);
			}
			break;
		case SERVICE_CREATED:
			stat.serviceCreated();
			break;
		case SERVICE_DELETED:
			stat.serviceDeleted();
			break;
		}
	}
	public void resetStatistics() {
		statisticsByService.clear();
	}
	
	public List<ServiceStatistics> getStatistics() {
		// Only the list is new; its ServiceStatistics objects are the live entries, so later
		// events still change them.
		return new ArrayList<ServiceStatistics>(statisticsByService.values());
	}
	
	public ServiceStatistics lookupStatistic(String serviceName) {
		ServiceStatistics stats = statisticsByService.get(serviceName);
		if (stats == null) {
			stats = new ServiceStatistics(serviceName);
			statisticsByService.put(serviceName, stats);
		}
		return stats;
	}
	
	public void addStats(ServiceStatistics stat) {
		// Creates an empty entry first if the name is new, then includes the given stats into it.
		ServiceStatistics old = lookupStatistic(stat.getServiceName());
		old.include(stat);
	}
}
