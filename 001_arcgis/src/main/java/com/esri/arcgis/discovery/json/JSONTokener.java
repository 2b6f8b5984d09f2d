package com.esri.arcgis.discovery.json;

/**
 * Parses JSON text; objects and arrays come back as this package's types.
 */
public class JSONTokener extends org.json.JSONTokener
{
  public JSONTokener(String s)
  {
    super(s);
  }

  @Override
  public Object nextValue() throws JSONException
  {
    return JSONObject.wrapValue(JSONObject.convert(() -> super.nextValue()));
  }
}
