/*
 * Parses a statistics filter from JSON text and exposes its "machines" array as a sorted set of
 * strings, built on first request and reused on later calls.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;

public class Filter extends JSONObject
{
  private static final String MACHINE_NAMES_KEY = "machines";

  private static final String DECODED_NAME_ONE = "".intern();

  private Set<String> machineNames = null;

  public Filter(String filterJSONString) throws JSONException {
    super(filterJSONString);
  }

  public Set<String> getMachineNames()
  {
    if (this.machineNames == null) {
      this.machineNames = getSetStrings(MACHINE_NAMES_KEY);
    }
    return this.machineNames;
  }

  /**
   * When the key holds no array an empty set comes back; the TreeSet sorts names and drops
   * duplicates, so ["b","a","b"] yields {a, b}.
   */
  protected Set<String> getSetStrings(String name)
  {
    JSONArray array = optJSONArray(name);
    Set set = new TreeSet();

    if (array == null) return set;

    for (int i = 0; i < array.length(); i++) set.add(array.optString(i));

    return set;
  }
}
