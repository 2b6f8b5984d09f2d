package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.Serializable;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

/**
 * The settings of the log service, kept as JSON in its configuration file. It is also passed through
 * the log service's MXBean, hence a setter for each getter.
 */
public class LogConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String LOG_DIR = "logDir";
	private static final String LOG_LEVEL = "logLevel";
	private static final String MAX_LOG_FILE_SIZE = "maxLogFileSize";
	private static final String MAX_LOG_FILE_AGE = "maxLogFileAge";
	private static final String MAX_ERR_REPORTS = "maxErrorReportsCount";
	private static final String USAGE_METERING = "usageMeteringEnabled";
	private static final String LICENSE_INFO = "licenseInfo";
	private static final String STATISTICS_CONFIG = "statisticsConfig";

	private String logDir;
	private Level logLevel = Level.WARNING;
	private int maxLogFileSize = 10;
	private int maxLogFileAge = 90;
	private int maxErrReportFileCount = 10;
	private boolean usageMeteringEnabled;
	private String licenseInfo;
	private StatConfig statConfig;

	/** @return the folder of the log files, ending with a separator */
	public String getLogDir()
	{
		return logDir;
	}

	public void setLogDir(String logDir)
	{
		this.logDir = logDir == null || logDir.endsWith(File.separator) ? logDir : logDir + File.separator;
	}

	public Level getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(Level logLevel)
	{
		this.logLevel = logLevel;
	}

	/** @return the size in megabytes at which a log file is rolled over */
	public int getMaxLogFileSize()
	{
		return maxLogFileSize;
	}

	public void setMaxLogFileSize(int maxLogFileSize)
	{
		this.maxLogFileSize = maxLogFileSize;
	}

	/** @return the days a log file is kept */
	public int getMaxLogFileAge()
	{
		return maxLogFileAge;
	}

	public void setMaxLogFileAge(int maxLogFileAge)
	{
		this.maxLogFileAge = maxLogFileAge;
	}

	public int getMaxErrReportFileCount()
	{
		return maxErrReportFileCount;
	}

	public void setMaxErrReportFileCount(int maxErrReportFileCount)
	{
		this.maxErrReportFileCount = maxErrReportFileCount;
	}

	public boolean isUsageMeteringEnabled()
	{
		return usageMeteringEnabled;
	}

	public void setUsageMeteringEnabled(boolean usageMeteringEnabled)
	{
		this.usageMeteringEnabled = usageMeteringEnabled;
	}

	/** @return the licence as JSON text, or null */
	public String getLicenseInfo()
	{
		return licenseInfo;
	}

	public void setLicenseInfo(String licenseInfo)
	{
		this.licenseInfo = licenseInfo;
	}

	/** @return the statistics settings, or null for the defaults */
	public StatConfig getStatConfig()
	{
		return statConfig;
	}

	public void setStatConfig(StatConfig statConfig)
	{
		this.statConfig = statConfig;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(LOG_DIR, logDir);
		json.put(LOG_LEVEL, logLevel.name());
		json.put(MAX_LOG_FILE_SIZE, maxLogFileSize);
		json.put(MAX_LOG_FILE_AGE, maxLogFileAge);
		json.put(MAX_ERR_REPORTS, maxErrReportFileCount);
		json.put(USAGE_METERING, usageMeteringEnabled);
		if (licenseInfo != null)
			json.put(LICENSE_INFO, licenseInfo);
		if (statConfig != null)
			json.put(STATISTICS_CONFIG, statConfig.toJSON());
		return json;
	}

	/**
	 * @param json the settings as written by {@link #toJSON()}; missing ones keep their defaults
	 * @return the settings
	 */
	public static LogConfig fromJSONString(String json)
	{
		JSONObject object = new JSONObject(json);
		LogConfig config = new LogConfig();
		config.setLogDir(object.optString(LOG_DIR, null));
		config.setLogLevel(Level.parse(object.optString(LOG_LEVEL, config.logLevel.name())));
		config.setMaxLogFileSize(object.optInt(MAX_LOG_FILE_SIZE, config.maxLogFileSize));
		config.setMaxLogFileAge(object.optInt(MAX_LOG_FILE_AGE, config.maxLogFileAge));
		config.setMaxErrReportFileCount(object.optInt(MAX_ERR_REPORTS, config.maxErrReportFileCount));
		config.setUsageMeteringEnabled(object.optBoolean(USAGE_METERING, false));
		config.setLicenseInfo(object.optString(LICENSE_INFO, null));
		if (object.has(STATISTICS_CONFIG))
			config.setStatConfig(StatConfig.fromJSONObject(object.getJSONObject(STATISTICS_CONFIG)));
		return config;
	}

	/**
	 * @param logHomeDir the folder of the log files
	 * @param statsDir the folder of the statistics
	 * @return the default settings, used while the log service cannot be reached
	 */
	public static LogConfig defaultLogConfig(String logHomeDir, String statsDir)
	{
		LogConfig config = new LogConfig();
		config.setLogDir(logHomeDir);
		config.setStatConfig(StatConfig.defaultStatConfig(statsDir));
		return config;
	}
}
