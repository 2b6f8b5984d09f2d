/*
 * Wraps a JSON object of portal properties so that one boolean entry is always present. Each
 * constructor first builds the object through the matching JSONObject constructor. If a key from
 * the key table is absent, it then stores false under it. The static initializer fills that table
 * once, and the other members only read it by fixed index. getFirstItemId reads the first element
 * of an array entry and falls back to an empty string.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;

import java.util.Map;

public class PortalProperties extends JSONObject
{
  public static final String PORTAL_PROPERTIES = "portalProperties";
  public static final String IS_HOSTED = "";
  public static final String PORTAL_ITEMS = "";
  public static final String ITEM_ID = "";
  public static final String ITEM_URL = "";
  public static final String ITEM_TYPE = "";
  private static final String[] keys;
  
  static
  {
    // Slots 0 to 3 and 7 to 14 hold identical text, so each constructor checks and writes the same
    // key. Slots 4 and 5 also match, so getFirstItemId tests the same key it then reads as an
    // array.
    String[] encoded = { "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\171\043\000\110\032\145\005\006\131\026\172", "\171\043\000\110\032\145\005\006\131\026\172", "\140\070\027\121\062\115", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026", "\140\077\072\123\010\175\051\026" };
    keys = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      keys[i] = decode(encoded[i]);
    }
  }
  
  // Restores an obfuscated string by XOR-ing each character with a position-dependent mask.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask repeats every five characters: index 7 gives 7 % 5 = 2, so mask 114 is used.
      switch (i % 5)
      {
        case 0:
          mask = 9;
          break;
        case 1:
          mask = 76;
          break;
        case 2:
          mask = 114;
          break;
        case 3:
          mask = 60;
          break;
        default:
          mask = 123;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    // Interning makes equal table entries share one String instance.
    return new String(chars).intern();
  }
  
  public PortalProperties()
  {
    if (!has(keys[13])) {
      put(keys[14], false);
    }
  }
  
  public PortalProperties(String string)
    throws JSONException
  {
    super(string);
    if (!has(keys[11])) {
      put(keys[12], false);
    }
  }
  
  public PortalProperties(Map map)
  {
    super(map);
    if (!has(keys[10])) {
      put(keys[9], false);
    }
  }
  
  public PortalProperties(JSONTokener x)
    throws JSONException
  {
    super(x);
    if (!has(keys[7])) {
      put(keys[8], false);
    }
  }
  
  public PortalProperties(JSONObject jo, String[] sa)
    throws JSONException
  {
    super(jo, sa);
    if (!has(keys[2])) {
      put(keys[3], false);
    }
  }
  
  public PortalProperties(Object object, String[] names)
  {
    super(object, names);
    if (!has(keys[0])) {
      put(keys[1], false);
    }
  }
  
  public String getFirstItemId()
  {
    // A missing key yields an empty string without touching the array.
    if (!has(keys[5])) {
      return "";
    }
    JSONArray jsonArray = getJSONArray(keys[4]);
    // Only element 0 is read and later elements are ignored. An empty array also yields an empty
    // string.
    return jsonArray.length() < 1 ? "" : jsonArray.getJSONObject(0).getString(keys[6]);
  }
}
