package com.esri.arcgis.discovery.statistics;

/**
 * The creation (type 1) or deletion (type 2) of a service at a time; ordered by time.
 */
public class ServiceLifeTimeEvent implements Comparable<ServiceLifeTimeEvent> {
	private long time;
	private int type;

	public ServiceLifeTimeEvent(long time, int type) {
		this.time = time;
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	/** @return 1 for a creation, 2 for a deletion */
	public int getType() {
		return type;
	}

	@Override
	public int compareTo(ServiceLifeTimeEvent other) {
		return Long.compare(time, other.time);
	}
}
