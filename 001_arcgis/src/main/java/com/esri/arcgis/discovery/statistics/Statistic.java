/*
 * Keeps a running count, total, minimum and maximum of double values, fed one value at a time by
 * addValue or combined with another instance by mergeStatistic, and written out by toJSONObject.
 * reset puts min and max at opposite extremes so the first value replaces both. While count is
 * zero, getMinimum, getMaximum and average return 0, which hides those extremes from callers.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

public class Statistic {
	private double total;
	private double max;
	private double min;
	private int count;

	// JSON keys are stored XOR-encoded and decoded once at class load
    private static final String[] jsonKeys = {decode("\106\064\064\047\075"), decode("\121\064\065\050\045"), decode("\110\072\071"), 
        decode("\110\062\057"), decode("\104\055\046")};

	/**
	 * Each character is combined with one of five keys, chosen by its position modulo 5, and the
	 * result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 37;
				break;
			case 1:
				key = 91;
				break;
			case 2:
				key = 65;
				break;
			case 3:
				key = 73;
				break;
			default:
				key = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public Statistic() {
		reset();
	}

	/**
	 * Values are stored as given, with no check that min is at most max or that count fits the
	 * total.
	 */
	public Statistic(double total, double min, double max, int count) {
		this.total = total;
		this.min = min;
		this.max = max;
		this.count = count;
	}

	public Statistic(Statistic stat) {
		this.total = stat.total;
		this.min = stat.min;
		this.max = stat.max;
		this.count = stat.count;
	}

	/**
	 * After reset, addValue(5) sets both min and max to 5, because Double.MAX_VALUE > 5 and
	 * -Double.MAX_VALUE < 5.
	 */
	public void addValue(double value) {
		total += value;
		count++;
		if (min > value)
			min = value;
		if (max < value)
			max = value;
	}

	public void mergeStatistic(Statistic stat) {
		// If the stat has no data in it, it shouldn't affect our results
		if(stat.getCount() == 0)
			return;
		total += stat.getTotal();
		count += stat.getCount();
		// count is nonzero here, so getMinimum returns the real field; for an empty stat it would
		// return 0 and drag min down to 0.
		if(min > stat.getMinimum())
			min = stat.getMinimum();
		if(max < stat.getMaximum())
			max = stat.getMaximum();
	}

	public void reset() {
		count = 0;
		total = 0;
		min = Double.MAX_VALUE;
		// -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not
		// the most negative.
		max = -Double.MAX_VALUE;
	}
	
	public double average() {
		// Avoids 0/0, which would give NaN.
		if(count == 0)
			return 0;
		return total/(double)count;
	}

	/**
	 * Setters bypass count, so a minimum set on an empty stat stays hidden by getMinimum until
	 * count becomes positive.
	 */
	public void setMinimum(double min) {
		this.min = min;
	}

	public double getMinimum() {
		if(count == 0)
			return 0;
		return min;
	}

	public void setMaximum(double max) {
		this.max = max;
	}

	public double getMaximum() {
		if(count == 0)
			return 0;
		return max;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getTotal() {
		return total;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Index 2 holds the maximum, 3 the minimum and 4 the average, so the put order differs from
	 * the array order; an empty stat writes zeros throughout.
	 */
	public static JSONObject toJSONObject(Statistic stat){
		JSONObject obj = new JSONObject();
		obj.put(jsonKeys[0], stat.getCount());
		obj.put(jsonKeys[1], stat.getTotal());
		obj.put(jsonKeys[3], stat.getMinimum());
		obj.put(jsonKeys[4], stat.average());
		obj.put(jsonKeys[2], stat.getMaximum());
		return obj;
	}
}
