/*
 * Keeps a JSON object whose nested objects and arrays are held as this package's JSONObject and
 * JSONArray, so the typed getters can check them with instanceof. Each put, including the
 * primitive overloads, goes through wrapValue, which turns org.json objects and arrays, maps and
 * collections into this package's types. convert runs an org.json call and rethrows its
 * org.json.JSONException as this package's unchecked JSONException. JSONArray and JSONTokener use
 * the same two helpers.
 */
package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Map;

/**
 * A JSON object. Hands on to org.json; nested objects and arrays are held as this package's types
 * and failures are thrown as this package's (unchecked) JSONException.
 */
public class JSONObject extends org.json.JSONObject
{
  public static int counter;
  public static int checkValue;
  public static int mode;
  public static int b;

  public JSONObject()
  {
    super();
  }

  public JSONObject(String source) throws JSONException
  {
    this(new JSONTokener(source));
  }

  public JSONObject(JSONTokener x) throws JSONException
  {
    super();
    // org.json parses the text first, inside convert, so a syntax error comes out as this
    // package's exception; each key is then copied through put so that nested values get wrapped.
    org.json.JSONObject parsed = convert(() -> new org.json.JSONObject(x));
    for (String key : parsed.keySet())
      put(key, parsed.opt(key));
  }

  public JSONObject(Map<?, ?> map)
  {
    super();
    // Entries with a null value are left out, and keys become text through String.valueOf, so a
    // key 1 becomes "1".
    if (map != null)
      for (Map.Entry<?, ?> e : map.entrySet())
        if (e.getValue() != null)
          put(String.valueOf(e.getKey()), e.getValue());
  }

  public JSONObject(JSONObject jo, String... names)
  {
    super(jo, names);
  }

  public JSONObject(Object object, String... names)
  {
    super(object, names);
  }

  /** A call into org.json, whose failures are thrown as this package's JSONException. */
  interface Call<T>
  {
    T run();
  }

  static <T> T convert(Call<T> call) throws JSONException
  {
    try
    {
      return call.run();
    }
    catch (org.json.JSONException e)
    {
      throw new JSONException(e);
    }
  }

  static Object wrapValue(Object value)
  {
    // The order of the checks matters: this package's types are subclasses and would also match
    // the org.json checks, so they are returned unchanged first. org.json values are rebuilt from
    // toMap or toList as plain maps and lists, which the constructors wrap again one level at a
    // time.
    if (value instanceof JSONObject || value instanceof JSONArray)
      return value;
    if (value instanceof org.json.JSONObject)
      return new JSONObject(((org.json.JSONObject) value).toMap());
    if (value instanceof org.json.JSONArray)
      return new JSONArray(((org.json.JSONArray) value).toList());
    if (value instanceof Map)
      return new JSONObject((Map<?, ?>) value);
    if (value instanceof Collection)
      return new JSONArray((Collection<?>) value);
    return value;
  }

  @Override
  public JSONObject put(String key, Object value) throws JSONException
  {
    convert(() -> super.put(key, wrapValue(value)));
    return this;
  }

  @Override
  public JSONObject put(String key, boolean value) throws JSONException
  {
    // Boxing sends each primitive overload through put(String, Object), so it too passes through
    // convert.
    return put(key, (Object) value);
  }

  @Override
  public JSONObject put(String key, int value) throws JSONException
  {
    return put(key, (Object) value);
  }

  @Override
  public JSONObject put(String key, long value) throws JSONException
  {
    return put(key, (Object) value);
  }

  @Override
  public JSONObject put(String key, double value) throws JSONException
  {
    return put(key, (Object) value);
  }

  @Override
  public JSONObject putOpt(String key, Object value) throws JSONException
  {
    // Unlike put, a null key or a null value is skipped without any error.
    if (key != null && value != null)
      put(key, value);
    return this;
  }

  @Override
  public Object get(String key) throws JSONException
  {
    return JSONObject.convert(() -> super.get(key));
  }

  @Override
  public String getString(String key) throws JSONException
  {
    return JSONObject.convert(() -> super.getString(key));
  }

  @Override
  public int getInt(String key) throws JSONException
  {
    return JSONObject.convert(() -> super.getInt(key));
  }

  @Override
  public long getLong(String key) throws JSONException
  {
    return JSONObject.convert(() -> super.getLong(key));
  }

  @Override
  public boolean getBoolean(String key) throws JSONException
  {
    return JSONObject.convert(() -> super.getBoolean(key));
  }

  @Override
  public JSONObject getJSONObject(String key) throws JSONException
  {
    Object value = get(key);
    if (value instanceof JSONObject)
      return (JSONObject) value;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
  }

  @Override
  public JSONArray getJSONArray(String key) throws JSONException
  {
    Object value = get(key);
    if (value instanceof JSONArray)
      return (JSONArray) value;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
  }

  @Override
  public JSONObject optJSONObject(String key)
  {
    Object value = opt(key);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  @Override
  public JSONArray optJSONArray(String key)
  {
    Object value = opt(key);
    return value instanceof JSONArray ? (JSONArray) value : null;
  }
}
