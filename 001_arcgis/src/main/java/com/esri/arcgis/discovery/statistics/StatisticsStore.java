package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The statistics files of the site's machines: under the store's folder, a folder per machine holds a
 * file per {@link StatType} and day, of lines "time:statistics" (see {@link ServiceStatistics}).
 */
public class StatisticsStore {
	private static final String DAY_FORMAT = "yyyyMMdd";
	private static final String SUFFIX = ".txt";

	private final String path;
	private final Writer writer = new Writer();
	private Logger logger;

	public StatisticsStore(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/** @return the writer of this machine's statistics */
	public Writer getWriter() {
		return writer;
	}

	/** @return a reader for each file of the given kind, of all machines */
	public List<StatisticsReader> getReaders(StatType statType) {
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		File[] machineDirs = new File(path).listFiles(File::isDirectory);
		if (machineDirs != null) {
			for (File machineDir : machineDirs) {
				readers.addAll(getReaders(machineDir, statType));
			}
		}
		return readers;
	}

	/** @return a compactor over all statistics files of the machine */
	public StatCompactor getCompactorFor(String machineName) {
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		for (StatType statType : StatType.values()) {
			readers.addAll(getReaders(new File(path, machineName), statType));
		}
		return new StatCompactor(readers);
	}

	private List<StatisticsReader> getReaders(File machineDir, StatType statType) {
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		String prefix = prefix(statType);
		for (File file : FileUtil.findFiles(machineDir, prefix)) {
			try {
				Calendar day = Calendar.getInstance();
				day.setTime(new SimpleDateFormat(DAY_FORMAT).parse(file.getName().substring(prefix.length())));
				long start = day.getTimeInMillis();
				day.add(Calendar.DAY_OF_MONTH, 1);
				readers.add(new StatisticsReader(file.getPath(), machineDir.getName(),
						new TimeSpan(start, day.getTimeInMillis()), statType));
			} catch (ParseException e) {
				// not a statistics file
			}
		}
		return readers;
	}

	private static String prefix(StatType statType) {
		return statType.name().toLowerCase() + "_";
	}

	/**
	 * Appends statistics to this machine's files.
	 */
	public class Writer {
		/**
		 * @param time the end of the interval the statistics cover
		 * @param statistics the statistics, each written to the files of the kinds it holds
		 */
		public synchronized void write(long time, List<ServiceStatistics> statistics) {
			StringBuilder usage = new StringBuilder();
			StringBuilder instances = new StringBuilder();
			StringBuilder lifecycle = new StringBuilder();
			for (ServiceStatistics stats : statistics) {
				if (stats.hasUsage())
					usage.append(time).append(':').append(stats.toUsageString()).append('\n');
				if (stats.getRunningInstances().getCount() > 0)
					instances.append(time).append(':').append(stats.toInstanceString()).append('\n');
				if (stats.getServiceLifecycleEvent() != 0)
					lifecycle.append(time).append(':').append(stats.toLifecycleString()).append('\n');
			}
			append(StatType.USAGE_STAT, time, usage);
			append(StatType.INSTANCE_STAT, time, instances);
			append(StatType.LIFECYCLE_STAT, time, lifecycle);
		}

		// a time that ends a day belongs to that day's file, as readers take spans to include their end
		private void append(StatType statType, long time, StringBuilder lines) {
			if (lines.length() == 0)
				return;
			File file = new File(new File(path, IPUtil.getFQLocalHost()),
					prefix(statType) + new SimpleDateFormat(DAY_FORMAT).format(time - 1) + SUFFIX);
			try {
				FileUtil.appendStringToFile(file.getPath(), lines.toString());
			} catch (IOException e) {
				if (logger != null)
					logger.debug(e);
			}
		}
	}
}
