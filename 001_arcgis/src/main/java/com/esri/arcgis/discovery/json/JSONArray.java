/*
 * Keeps a JSON array whose nested objects and arrays are held as this package's JSONObject and
 * JSONArray. Each put passes its value through JSONObject.wrapValue, and calls into org.json run
 * inside JSONObject.convert, so their failures come out as this package's JSONException. The typed
 * getters can then check elements with instanceof against this package's types.
 */
package com.esri.arcgis.discovery.json;

import java.util.Collection;

/**
 * A JSON array. Hands on to org.json; nested objects and arrays are held as this package's types
 * and failures are thrown as this package's (unchecked) JSONException.
 */
public class JSONArray extends org.json.JSONArray
{
  public JSONArray()
  {
    super();
  }

  public JSONArray(String source) throws JSONException
  {
    super();
    // This package's tokener returns an already wrapped JSONArray, and its elements are copied
    // into this one; text such as "{}" or "5" is rejected.
    Object value = new JSONTokener(source).nextValue();
    if (!(value instanceof JSONArray))
      throw new JSONException("A JSONArray text must start with '['");
    for (Object o : (JSONArray) value)
      put(o);
  }

  public JSONArray(Collection<?> collection)
  {
    super();
    // A null collection gives an empty array rather than an exception.
    if (collection != null)
      for (Object o : collection)
        put(o);
  }

  @Override
  public JSONArray put(Object value)
  {
    super.put(JSONObject.wrapValue(value));
    return this;
  }

  @Override
  public JSONArray put(int index, Object value) throws JSONException
  {
    JSONObject.convert(() -> super.put(index, JSONObject.wrapValue(value)));
    return this;
  }

  @Override
  public Object get(int index) throws JSONException
  {
    return JSONObject.convert(() -> super.get(index));
  }

  @Override
  public String getString(int index) throws JSONException
  {
    return JSONObject.convert(() -> super.getString(index));
  }

  @Override
  public JSONObject getJSONObject(int index) throws JSONException
  {
    // get already throws for an index out of range; an element that is present but of another
    // type, such as a string, gets this exception.
    Object value = get(index);
    if (value instanceof JSONObject)
      return (JSONObject) value;
    throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
  }

  @Override
  public JSONArray getJSONArray(int index) throws JSONException
  {
    Object value = get(index);
    if (value instanceof JSONArray)
      return (JSONArray) value;
    throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
  }

  @Override
  public JSONObject optJSONObject(int index)
  {
    Object value = opt(index);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }
}
