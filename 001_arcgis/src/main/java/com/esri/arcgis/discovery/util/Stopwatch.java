/*
 * Times an interval by storing a start reading and a stop reading, taken either as wall-clock
 * milliseconds or as System.nanoTime values, and reports their difference. Each start must be
 * paired with the stop of the same unit. A difference can be kept with a message in a list for
 * later printing or averaging, and reset clears both readings and that list.
 */
package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Stopwatch
{
	private long startTime = 0L;
	private long stopTime = 0L;
	private ArrayList<StoredValue> storedValues = new ArrayList<StoredValue>();
	private static final String[] elapsedTimeLabels;

	// decodes the obfuscated string table
	static
	{
		String[] encoded = new String[] { "", "" };
		elapsedTimeLabels = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			elapsedTimeLabels[n] = decode(encoded[n]);
		}
	}

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 64;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 36;
					break;
				default:
					key = 7;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void startMillis()
	{
		this.startTime = 0L;
		this.startTime = System.currentTimeMillis();
	}

	public void stopMillis()
	{
		this.stopTime = System.currentTimeMillis();
	}

	public void startNano()
	{
		this.stopTime = 0L;
		this.startTime = System.nanoTime();
	}

	public void stopNano()
	{
		this.stopTime = System.nanoTime();
	}

	public void reset()
	{
		this.startTime = 0L;
		this.stopTime = 0L;
		this.storedValues.clear();
	}

	public long elapsedTime()
	{
		// Returns stop minus start in the units of whichever clock was used. Calling it after
		// startNano but before stopNano gives a negative value, because stopTime was cleared.
		return this.stopTime - this.startTime;
	}

	public String prettyElapsedTime()
	{
		long elapsedTime = this.stopTime - this.startTime;
		// The minutes figure comes from TimeUnit's truncating conversion, so 150000 gives 2.
		return elapsedTime + elapsedTimeLabels[0] + TimeUnit.MILLISECONDS.toMinutes(elapsedTime) + elapsedTimeLabels[1];
	}

	public void printElapsedTime(String msg)
	{
		System.out.println(msg + " " + (this.stopTime - this.startTime) + "");
	}

	public void storeElapsedTime(String msg)
	{
		StoredValue sv = new StoredValue();
		sv.msg = msg;
		// Stores the current difference, so the matching stop must be called first.
		sv.elapsedTime = (this.stopTime - this.startTime);
		this.storedValues.add(sv);
	}

	public void printStoredValues()
	{
		System.out.println();
		for (StoredValue v : this.storedValues)
		{
			System.out.println(v.msg + " " + v.elapsedTime + "");
		}
	}

	public double avgOfStoredValues()
	{
		// An empty list averages to 0.0 instead of dividing by zero.
		if (this.storedValues.size() == 0)
		{
			return 0.0D;
		}
		long sum = 0L;
		long count = this.storedValues.size();
		for (StoredValue v : this.storedValues)
		{
			sum += v.elapsedTime;
		}
		return (sum / count);
	}

	private class StoredValue
	{
		protected String msg;
		protected long elapsedTime;

		private StoredValue()
		{
		}
	}
}
