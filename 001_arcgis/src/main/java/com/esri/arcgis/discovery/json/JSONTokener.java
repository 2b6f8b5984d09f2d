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
    try
    {
      return JSONObject.wrapValue(super.nextValue());
    }
    catch (org.json.JSONException e)
    {
      throw new JSONException(e);
    }
  }
}
