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

	@Override
	public int compareTo(ServiceLifeTimeEvent other) {
		return Long.compare(time, other.time);
	}
}
