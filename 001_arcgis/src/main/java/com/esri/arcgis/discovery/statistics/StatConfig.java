/*
 * Holds statistics settings (enabled flag, output directory, sampling interval, history limit) and
 * converts them to and from JSON. Settings not given keep the defaults: enabled, interval 30,
 * history 0. toJSON feeds toString, which equals compares, so the four JSON values decide
 * equality.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class StatConfig
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  public static final int DEFAULT_STAT_INTERVAL = 30;

  public static final String STATISTICS_DIR = "";
  public static final String STAT_INTERVAL = "";
  public static final String MAX_HISTORY = "";
  public static final String STATS_ENABLED = "";
  private File statisticsDirectory;
  private int samplingInterval = DEFAULT_STAT_INTERVAL;

  private boolean statsEnabled = true;

  private int maxHistory = 0;

  /**
   * Key names are reached by index: 12 to 15 are the keys toJSON writes, and 0 to 7 form the pairs
   * fromJSONObject tests and reads, each pair naming the same key.
   */
  private static final String[] PROPERTY_NAMES = { "samplingInterval".intern(), "samplingInterval".intern(), "maxHistory".intern(), "enabled".intern(), "maxHistory".intern(), "statisticsDir".intern(), "enabled".intern(), "statisticsDir".intern(), "".intern(), "".intern(), "".intern(), "".intern(), "statisticsDir".intern(), "enabled".intern(), "maxHistory".intern(), "samplingInterval".intern(), "".intern() };

  public boolean getStatsEnabled()
  {
    return this.statsEnabled;
  }
  public void setStatsEnabled(boolean statsEnabled) {
    this.statsEnabled = statsEnabled;
  }

  public String getStatisticsDir() {
    // Stored as a File, so a relative path such as "stats" comes back absolute, resolved against
    // the working directory.
    return this.statisticsDirectory != null ? this.statisticsDirectory.getAbsolutePath() : null;
  }
  public void setStatisticsDir(String statisticsDir) {
    this.statisticsDirectory = (statisticsDir != null ? new File(statisticsDir) : null);
  }

  public int getSamplingInterval() {
    return this.samplingInterval;
  }
  public void setSamplingInterval(int statInterval) {
    this.samplingInterval = statInterval;
  }

  public int getMaxHistory() {
    return this.maxHistory;
  }

  public void setMaxHistory(int maxHistory) {
    this.maxHistory = maxHistory;
  }

  @Override
  public String toString()
  {
    // Indents by two spaces; equals compares this text.
    return toJSON().toString(2);
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put(PROPERTY_NAMES[13], getStatsEnabled());
    json.put(PROPERTY_NAMES[15], getSamplingInterval());
    json.put(PROPERTY_NAMES[14], getMaxHistory());
    json.put(PROPERTY_NAMES[12], getStatisticsDir());
    return json;
  }

  public HashMap<String, String> toPropertiesHash() {
    HashMap properties = new HashMap();
    properties.put(PROPERTY_NAMES[9], String.valueOf(getStatsEnabled()));
    properties.put(PROPERTY_NAMES[11], String.valueOf(getSamplingInterval()));
    properties.put(PROPERTY_NAMES[8], String.valueOf(getMaxHistory()));
    properties.put(PROPERTY_NAMES[10], getStatisticsDir());
    return properties;
  }

  /**
   * Only the directory is set; every other setting keeps its field default.
   */
  public static StatConfig defaultStatConfig(String statsDir) {
    StatConfig config = new StatConfig();
    config.setStatisticsDir(statsDir);
    return config;
  }

  public static StatConfig fromJSONObject(String jsonStr) {
    Args.checkForNull(PROPERTY_NAMES[16], jsonStr);
    JSONObject jsonObject = new JSONObject(jsonStr);
    return fromJSONObject(jsonObject);
  }

  /**
   * A setting changes only when its key is present and is read with the typed getter for that key;
   * {"maxHistory": 7} yields enabled, interval 30, history 7 and no directory.
   */
  public static StatConfig fromJSONObject(JSONObject json) {
    StatConfig config = new StatConfig();
    if (json.has(PROPERTY_NAMES[6])) {
      config.setStatsEnabled(json.getBoolean(PROPERTY_NAMES[3]));
    }
    if (json.has(PROPERTY_NAMES[5])) {
      config.setStatisticsDir(json.getString(PROPERTY_NAMES[7]));
    }
    if (json.has(PROPERTY_NAMES[0])) {
      config.setSamplingInterval(json.getInt(PROPERTY_NAMES[1]));
    }

    if (json.has(PROPERTY_NAMES[2])) {
      config.setMaxHistory(json.getInt(PROPERTY_NAMES[4]));
    }
    return config;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof StatConfig)) {
      return false;
    }
    // Compares the two configs' JSON text, so directories resolving to the same absolute path
    // match.
    return toString().equals(((StatConfig) other).toString());
  }
}
