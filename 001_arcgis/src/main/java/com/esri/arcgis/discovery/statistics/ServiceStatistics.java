/*
 * Counts one service's requests by outcome and gathers its usage, wait and response times and its
 * running instances as Statistic totals, along with a lifecycle code of 1 for created and 2 for
 * deleted. include adds another interval's figures into these, and the copy constructor fills its
 * copy this way. The figures are written as comma-separated lines in three forms (usage, instances
 * and lifecycle), or in all three together by toString. parse reads any of these forms back in the
 * same field order.
 */
package com.esri.arcgis.discovery.statistics;

/**
 * The statistics of one service over an interval: request counts, usage, wait and response times,
 * running instances and its creation (1) or deletion (2). Passed through the log service's MXBean,
 * hence a setter for each getter; stored as comma-separated text lines, one form per {@link StatType}.
 */
public class ServiceStatistics {
	/**
	 * A service name that holds a comma adds a field, so parse rejects the line by its field count
	 * and returns null.
	 */
	private static final String SEP = ",";

	private String serviceName;
	private int requestsReceived;
	private int requestsSucceeded;
	private int requestsFailed;
	private int requestsTimedOutWaiting;
	private int requestsTimedOutWorking;
	private Statistic usageTime = new Statistic();
	private Statistic waitTime = new Statistic();
	private Statistic responseTime = new Statistic();
	private Statistic runningInstances = new Statistic();
	private int serviceLifecycleEvent;

	public ServiceStatistics() {
	}

	public ServiceStatistics(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * The figures are added to fresh zero counters and new Statistic objects, so the copy does not
	 * share its Statistic objects with stats.
	 */
	public ServiceStatistics(ServiceStatistics stats) {
		this.serviceName = stats.serviceName;
		include(stats);
	}

	public void receievedRequest() {
		requestsReceived++;
	}

	public void requestSucceeded() {
		requestsSucceeded++;
	}

	public void requestFailed() {
		requestsFailed++;
	}

	public void timedoutWaiting() {
		requestsTimedOutWaiting++;
	}

	public void timedoutWorking() {
		requestsTimedOutWorking++;
	}

	public void addUsageTime(double time) {
		usageTime.addValue(time);
	}

	public void addWaitTime(double time) {
		waitTime.addValue(time);
	}

	public void addResponseTime(double time) {
		responseTime.addValue(time);
	}

	public void addRunningInstances(double instances) {
		runningInstances.addValue(instances);
	}

	public void serviceCreated() {
		serviceLifecycleEvent = 1;
	}

	public void serviceDeleted() {
		serviceLifecycleEvent = 2;
	}

	/**
	 * Adds another interval's statistics of the same service to these.
	 */
	public void include(ServiceStatistics stats) {
		requestsReceived += stats.requestsReceived;
		requestsSucceeded += stats.requestsSucceeded;
		requestsFailed += stats.requestsFailed;
		requestsTimedOutWaiting += stats.requestsTimedOutWaiting;
		requestsTimedOutWorking += stats.requestsTimedOutWorking;
		usageTime.mergeStatistic(stats.usageTime);
		waitTime.mergeStatistic(stats.waitTime);
		responseTime.mergeStatistic(stats.responseTime);
		runningInstances.mergeStatistic(stats.runningInstances);
		// Only a nonzero code replaces the current one. Merging an interval without an event keeps
		// an earlier creation or deletion, and the last event included wins.
		if (stats.serviceLifecycleEvent != 0)
			serviceLifecycleEvent = stats.serviceLifecycleEvent;
	}

	/**
	 * True once any request count or any of the three times has a sample. Running instances and
	 * the lifecycle code are not counted, so an interval that has only those has no usage.
	 */
	boolean hasUsage() {
		return requestsReceived + requestsSucceeded + requestsFailed + requestsTimedOutWaiting
				+ requestsTimedOutWorking + usageTime.getCount() + waitTime.getCount() + responseTime.getCount() > 0;
	}

	/**
	 * The fields are the name, the five request counts in declaration order, then total, minimum,
	 * maximum and count for usage, wait and response time, 18 in all.
	 */
	String toUsageString() {
		return serviceName + SEP + requestsReceived + SEP + requestsSucceeded + SEP + requestsFailed + SEP
				+ requestsTimedOutWaiting + SEP + requestsTimedOutWorking + SEP + format(usageTime) + SEP
				+ format(waitTime) + SEP + format(responseTime);
	}

	String toInstanceString() {
		return serviceName + SEP + format(runningInstances);
	}

	String toLifecycleString() {
		return serviceName + SEP + serviceLifecycleEvent;
	}

	@Override
	public String toString() {
		// Holds all three forms in one line, usage first, then running instances, then the
		// lifecycle code, which is the order fromString expects.
		return toUsageString() + SEP + format(runningInstances) + SEP + serviceLifecycleEvent;
	}

	public static ServiceStatistics fromUsageString(String line) {
		return parse(line, true, false, false);
	}

	public static ServiceStatistics fromInstanceString(String line) {
		return parse(line, false, true, false);
	}

	public static ServiceStatistics fromLifecycleString(String line) {
		return parse(line, false, false, true);
	}

	public static ServiceStatistics fromString(String line) {
		return parse(line, true, true, true);
	}

	// reads the fields of the chosen forms, in the order the to...String methods write them; null if malformed
	private static ServiceStatistics parse(String line, boolean usage, boolean instances, boolean lifecycle) {
		String[] fields = line.split(SEP);
		// The name takes 1 field; usage adds 5 counts plus 3 Statistics of 4 fields each, 17 in
		// all; instances adds 4 and lifecycle adds 1. A toString line therefore has 1+17+4+1 = 23
		// fields, and an instance line has 5.
		if (fields.length != 1 + (usage ? 17 : 0) + (instances ? 4 : 0) + (lifecycle ? 1 : 0))
			return null;
		try {
			ServiceStatistics stats = new ServiceStatistics(fields[0]);
			int i = 1;
			if (usage) {
				stats.requestsReceived = Integer.parseInt(fields[i++]);
				stats.requestsSucceeded = Integer.parseInt(fields[i++]);
				stats.requestsFailed = Integer.parseInt(fields[i++]);
				stats.requestsTimedOutWaiting = Integer.parseInt(fields[i++]);
				stats.requestsTimedOutWorking = Integer.parseInt(fields[i++]);
				stats.usageTime = parseStatistic(fields, i);
				stats.waitTime = parseStatistic(fields, i + 4);
				stats.responseTime = parseStatistic(fields, i + 8);
				// Skips the 12 fields of the three Statistics just read, which leaves i at 18 for
				// the instances form when every form is read.
				i += 12;
			}
			if (instances) {
				stats.runningInstances = parseStatistic(fields, i);
				i += 4;
			}
			if (lifecycle)
				stats.serviceLifecycleEvent = Integer.parseInt(fields[i]);
			return stats;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String format(Statistic stat) {
		// Four fields for each Statistic, in the order total, minimum, maximum and count;
		// parseStatistic reads them back at the same offsets.
		return stat.getTotal() + SEP + stat.getMinimum() + SEP + stat.getMaximum() + SEP + stat.getCount();
	}

	private static Statistic parseStatistic(String[] fields, int i) {
		int count = Integer.parseInt(fields[i + 3]);
		// A zero count gives an empty Statistic instead of one built from the stored total,
		// minimum and maximum.
		if (count == 0)
			return new Statistic();
		return new Statistic(Double.parseDouble(fields[i]), Double.parseDouble(fields[i + 1]),
				Double.parseDouble(fields[i + 2]), count);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getRequestsReceived() {
		return requestsReceived;
	}

	public void setRequestsReceived(int requestsReceived) {
		this.requestsReceived = requestsReceived;
	}

	public int getRequestsSucceeded() {
		return requestsSucceeded;
	}

	public void setRequestsSucceeded(int requestsSucceeded) {
		this.requestsSucceeded = requestsSucceeded;
	}

	public int getRequestsFailed() {
		return requestsFailed;
	}

	public void setRequestsFailed(int requestsFailed) {
		this.requestsFailed = requestsFailed;
	}

	public int getRequestsTimedOutWaiting() {
		return requestsTimedOutWaiting;
	}

	public void setRequestsTimedOutWaiting(int requestsTimedOutWaiting) {
		this.requestsTimedOutWaiting = requestsTimedOutWaiting;
	}

	public int getRequestsTimedOutWorking() {
		return requestsTimedOutWorking;
	}

	public void setRequestsTimedOutWorking(int requestsTimedOutWorking) {
		this.requestsTimedOutWorking = requestsTimedOutWorking;
	}

	/**
	 * The getters return the held Statistic itself, so a change made through it changes these
	 * statistics.
	 */
	public Statistic getUsageTime() {
		return usageTime;
	}

	public void setUsageTime(Statistic usageTime) {
		this.usageTime = usageTime;
	}

	public Statistic getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(Statistic waitTime) {
		this.waitTime = waitTime;
	}

	public Statistic getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Statistic responseTime) {
		this.responseTime = responseTime;
	}

	public Statistic getRunningInstances() {
		return runningInstances;
	}

	public void setRunningInstances(Statistic runningInstances) {
		this.runningInstances = runningInstances;
	}

	public int getServiceLifecycleEvent() {
		return serviceLifecycleEvent;
	}

	public void setServiceLifecycleEvent(int serviceLifecycleEvent) {
		this.serviceLifecycleEvent = serviceLifecycleEvent;
	}
}
