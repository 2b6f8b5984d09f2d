/*
 * Reads a stats file line by line, where each line is a numeric timestamp, a colon, then a
 * serialised ServiceStatistics. getData parses each line with the parser chosen by statType and
 * keeps only lines inside the overall range of the plot points. It files them per requested
 * service-name prefix into an array with one slot per plot point, merging lines that share a slot.
 * getLifecycleData reads the same file without a time filter and records creation and deletion
 * times per service. On a read or parse failure, both return whatever they had collected so far.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class StatisticsReader {

	private String statsFilename;
	private StatType statType;
	private TimeSpan timeSpan;
	private String machineName;
	private static final int MILLIS_PER_DAY = 86400000;
    
	// Lookup prefixes are stored XOR-encoded and decoded once at class load
    private static final String[] lookupKeys = {decode("\001\142\023\065\131\021\142\022\154"), 
        decode("\001\142\023\065\131\021\142\022\154")};

	/**
	 * Same scheme as in Statistic, with a different set of five per-position keys.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 114;
				break;
			case 1:
				key = 7;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 67;
				break;
			default:
				key = 48;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public StatisticsReader(String statsFilename, String machineName, TimeSpan timeSpan, StatType statType) {
		this.statsFilename = statsFilename;
		this.machineName = machineName;
		this.timeSpan = timeSpan;
		this.statType = statType;
	}
	
	public String getMachineName() {
		return machineName;
	}
	
	public int getAgeInDays() {
		// File.lastModified returns 0 for a missing file, so the age then counts from the epoch.
		File file = new File(statsFilename);
		long fileAge = System.currentTimeMillis() - file.lastModified();
		// fileAge / MILLIS_PER_DAY is already integer division, so 1.5 days gives 1 before floor
		// is applied.
		return (int) Math.floor(fileAge / MILLIS_PER_DAY);
	}
	
	public TimeSpan getTimeSpan() 
	{
		return this.timeSpan;
	}
	
	/**
	 * The span is open at the start and closed at the end: a time equal to startTime is rejected,
	 * one equal to endTime is kept. A null span accepts everything.
	 */
	private boolean isWithinSpan(TimeSpan span, long time) 
	{
		if(span == null)
			return true;

		if(span.startTime() >= time)
			return false;
		if(time > span.endTime())
			return false;
		return true;

	}
	
	/**
	 * Returns -1 when there is no colon, the colon is first, or the prefix is not a long; callers
	 * skip any negative result.
	 */
	private long parseTimestamp(String line)
	{
		int colon = line.indexOf(":");
		if(colon <= 0) 
			return -1;
		String tstr = line.substring(0, colon);
		try{
			return Long.parseLong(tstr);
		}catch(NumberFormatException ne) {}
		return -1;

	}

	void deleteFile() {
		File file = new File(statsFilename);
		file.delete();
	}
		
	public HashMap<String, ServiceStatistics[]> getData(Set<String> serviceNames, TimeSpan[] timePlotPoints) {
		BufferedReader reader = null;
		int numTimePoints = timePlotPoints.length;
		// Assumes a non-empty array of contiguous, ordered plot points of equal size, since the
		// slot width is taken from the first one.
		TimeSpan overallTimeSpan = new TimeSpan(timePlotPoints[0].startTime(),
				timePlotPoints[numTimePoints - 1].endTime());
		HashMap<String, ServiceStatistics[]> stats = new HashMap<String, ServiceStatistics[]>();

		long pointSpan = timePlotPoints[0].size();
		int pointIndex;
		try {
			reader = new BufferedReader(new FileReader(statsFilename));
			String line;
			line = reader.readLine();
			while (line != null) {
				long time = parseTimestamp(line);
				if (time >= 0 && isWithinSpan(overallTimeSpan, time)) {
					// drop the timestamp prefix
					line = line.substring(line.indexOf(":") + 1);
					ServiceStatistics statistic = null; 
					if(statType == StatType.USAGE_STAT) 
					{
				    	statistic = ServiceStatistics.fromUsageString(line);
				    } else if(statType == StatType.INSTANCE_STAT){
				    	statistic = ServiceStatistics.fromInstanceString(line);				    	
				    } else {
				    	statistic = ServiceStatistics.fromString(line);
				    }
					if (statistic != null) {
						// check if monitoring this service
						for (String serviceName : serviceNames) {
							// The constant prefix is prepended to the parsed name before matching.
							// Every requested name that is a prefix of the result gets the line,
							// so one line can land under several names.
							if ((lookupKeys[0] + statistic.getServiceName()).startsWith(serviceName)) {
								if(!stats.containsKey(serviceName))
									stats.put(serviceName,  new ServiceStatistics[numTimePoints]);
								// The minus 1 matches the open start. With start 1000 and
								// pointSpan 60000, time 61000 gives 59999/60000 = 0, the last
								// millisecond of slot 0, while 61001 gives slot 1.
								pointIndex = (int) ((time - overallTimeSpan.startTime() - 1) / pointSpan);
								// The first line in a slot is copied, so later include calls never
								// change the parsed object that other names may also receive.
								if(stats.get(serviceName)[pointIndex] == null) 
									stats.get(serviceName)[pointIndex] = new ServiceStatistics(statistic);
								else 
									stats.get(serviceName)[pointIndex].include(statistic);
							}
						}
					}
				}
				line = reader.readLine();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return stats;
		} catch (Exception e) {
			e.printStackTrace();
			return stats;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
			}
		}

		return stats;
	}
	
	
	/**
	 * Unlike getData, this applies no time filter and keys results by the prefixed service name
	 * rather than by the requested name.
	 */
	public HashMap<String, ServiceLifecycleEvents> getLifecycleData(Set<String> serviceNames) {
		BufferedReader reader = null;
		HashMap<String, ServiceLifecycleEvents> stats = new HashMap<String, ServiceLifecycleEvents>();
		try {
			reader = new BufferedReader(new FileReader(statsFilename));
			String line;
			line = reader.readLine();
			while (line != null) {
				long time = parseTimestamp(line);
				if (time >= 0) {
					// drop the timestamp prefix
					line = line.substring(line.indexOf(":") + 1);
					ServiceStatistics statistic = ServiceStatistics.fromLifecycleString(line); 
					if (statistic != null) {
						// check if monitoring this service
						String cleanName =  lookupKeys[1] + statistic.getServiceName();
						for (String serviceName : serviceNames) {
							if (cleanName.startsWith(serviceName)) {
								// An entry is created on any match, even when the event code is
								// neither 1 (created) nor 2 (deleted) and nothing is recorded.
								if(!stats.containsKey(cleanName))
									stats.put(cleanName, new ServiceLifecycleEvents());
									if(statistic.getServiceLifecycleEvent() == 1)
										stats.get(cleanName).created(time);
									else if(statistic.getServiceLifecycleEvent() == 2)
										stats.get(cleanName).deleted(time);
								// Stops after the first matching requested name, so each line is
								// recorded at most once.
								break;
							}
						}
					}
				}
				line = reader.readLine();
			}
		} catch (IOException e) {
			return stats;
		} catch (Exception e) {
			e.printStackTrace();
			return stats;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
			}
		}
		return stats;
	}

}
