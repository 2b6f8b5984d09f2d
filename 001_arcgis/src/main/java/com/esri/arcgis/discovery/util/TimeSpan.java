package com.esri.arcgis.discovery.util;

import java.util.concurrent.TimeUnit;

/**
 * A span of time between two instants, in milliseconds since the epoch.
 */
public class TimeSpan {

	private final long startTime;
	private final long endTime;

	public TimeSpan(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long startTime() {
		return startTime;
	}

	public long endTime() {
		return endTime;
	}

	public long size() {
		return endTime - startTime;
	}

	/**
	 * @param other another span
	 * @return true if the two spans share some time
	 */
	public boolean overlaps(TimeSpan other) {
		return startTime < other.endTime && other.startTime < endTime;
	}

	/**
	 * Splits this span into consecutive spans of the given length; the last one ends with this span.
	 * @param minutes the length of each span
	 * @return the spans, in order
	 */
	public TimeSpan[] splitByMinutes(int minutes) {
		long step = TimeUnit.MINUTES.toMillis(minutes);
		TimeSpan[] spans = new TimeSpan[(int) ((size() + step - 1) / step)];
		for (int i = 0; i < spans.length; i++) {
			spans[i] = new TimeSpan(startTime + i * step, Math.min(startTime + (i + 1) * step, endTime));
		}
		return spans;
	}
}
