package com.esri.arcgis.discovery.util;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * The ETag (Entity Tag) Cache.
 * 
 * Stores values by key together with an ETag. A lookup with an ETag returns
 * the value only if the stored ETag matches.
 * 
 */
public class ETagCache {

  private Map<String, Object> values = new HashMap<String, Object>();
  private Map<String, Long> etags = new HashMap<String, Long>();
  
  public void put(String key, Object value, long etag) {
    values.put(key, value);
    etags.put(key, etag);
  }
  
  public Object get(String key, long etag) {
    Object obj = null;
    if (etags.containsKey(key)) {
      Long loc = etags.get(key);
      if (loc.longValue() == etag) {
        obj = values.get(key);
      }
    }
    return obj;
  }
  
  public Object get(String key) {
    return values.get(key);
  }
  
  public long getETag(String key) {
    long etag = -1L;
    if (etags.containsKey(key)) {
      Long loc = etags.get(key);
      etag = loc.longValue();
    }
    return etag;
  }
  
  public void remove(String key) {
    values.remove(key);
    etags.remove(key);
  }
  
}
