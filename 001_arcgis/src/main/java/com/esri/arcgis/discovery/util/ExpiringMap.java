package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map wherein the entries expire after a certain time interval. After the
 * expiry of an entry, the data item associated with the key is purged. This map
 * relies on the fact that the underlying ConcurrentHashMap class will not allow
 * to store null values in the map. So, a true remove operation (needed to purge
 * an entry) will succeed on the underlying ConcurrentHashMap as long as the
 * data item assciated with the purged key is not null.
 * 
 */
public class ExpiringMap<K, V> extends ConcurrentHashMap<K, V> {
  private static final long serialVersionUID = 1l;

  // The default expiration time for a key-value pair stored
  // in the cache
  private long expirationTimeInMillis = Long.MAX_VALUE;

  // Handle to the purger
  private MapElementPurgeListener<V> purgeListener = null;

  // The internal timer to keep track of expiring objects
  private Timer expiryTimer;
  private static final String timerNames[] = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  // Decodes an obfuscated string literal.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 75;
          break;
        case 1:
          key = 117;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 123;
          break;
        default:
          key = 52;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public ExpiringMap(long defaultExpirationTimeInMillis,
      MapElementPurgeListener<V> purgeListener) {
    super();
    expiryTimer = new Timer(timerNames[1], true);
    configure(defaultExpirationTimeInMillis, purgeListener);
  }

  public ExpiringMap(int initialCapacity,
      long defaultExpirationTimeInMillis,
      MapElementPurgeListener<V> purgeListener) {
    super(initialCapacity);
    expiryTimer = new Timer(timerNames[3], true);
    configure(defaultExpirationTimeInMillis, purgeListener);
  }

  public ExpiringMap(int initialCapacity,
      float loadFactor,
      long defaultExpirationTimeInMillis,
      MapElementPurgeListener<V> purgeListener) {
    super(initialCapacity, loadFactor);
    expiryTimer = new Timer(timerNames[4], true);
    configure(defaultExpirationTimeInMillis, purgeListener);
  }

  public ExpiringMap(int initialCapacity,
      float loadFactor,
      int concurrencyLevel,
      long defaultExpirationTimeInMillis,
      MapElementPurgeListener<V> purgeListener) {
    super(initialCapacity, loadFactor);
    expiryTimer = new Timer(timerNames[2], true);
    configure(defaultExpirationTimeInMillis, purgeListener);
  }

  public ExpiringMap(Map<? extends K, ? extends V> otherMap,
      long defaultExpirationTimeInMillis,
      MapElementPurgeListener<V> purgeListener) {
    super();
    expiryTimer = new Timer(timerNames[5], true);
    configure(defaultExpirationTimeInMillis, purgeListener);
    this.putAll(otherMap);
  }

  @Override
  public V put(K k, V v) {
    V oldEntry = super.put(k, v);
    expiryTimer.schedule(new ExpiryTask(k), expirationTimeInMillis);
    return oldEntry;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> t) {
    super.putAll(t);
    Iterator<? extends K> i = t.keySet().iterator();
    while (i.hasNext()) {
      K key = i.next();
      expiryTimer.schedule(new ExpiryTask(key),
          expirationTimeInMillis);
    }
  }

  @Override
  public V putIfAbsent(K k, V v) {
    V oldEntry = super.putIfAbsent(k, v);
    if (oldEntry == null) {
      expiryTimer.schedule(new ExpiryTask(k), expirationTimeInMillis);
    }
    return oldEntry;
  }

  @Override
  public boolean replace(K k, V oldValue, V newValue) {
    boolean success = super.replace(k, oldValue, newValue);
    try {
      if (success) {
        expiryTimer.schedule(new ExpiryTask(k), expirationTimeInMillis);
      }
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
    return success;
  }

  @Override
  public V replace(K k, V v) {
    V oldEntry = super.replace(k, v);
    expiryTimer.schedule(new ExpiryTask(k), expirationTimeInMillis);
    return oldEntry;
  }

  /**
   * Clears all objects from the map. Resets the timer used by the cache.
   */
  @Override
  public void clear() {
    super.clear();
    expiryTimer.cancel();
    expiryTimer = new Timer(timerNames[0], true);
  }

  /**
   * Override the finalize method to cancel the timer thread.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    expiryTimer.cancel();
    expiryTimer = null;
  }

  private void configure(long defaultExpirationTimeInMillis,
      MapElementPurgeListener<V> purgeListener) {
    try {
      if (defaultExpirationTimeInMillis < 0) {
        throw new IllegalArgumentException(
            CommonLogCode.EXP_TIME_POS_MSG.message());
      }
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
    expirationTimeInMillis = defaultExpirationTimeInMillis;
    this.purgeListener = purgeListener;
  }

  /**
   * The representation of an expiry-task, to be registered with a Timer.
   */
  private class ExpiryTask extends TimerTask {
    private K key = null;
    private V value = null;
    private static final String nullKeyMessage = decode("");

    // Decodes an obfuscated string literal.
    private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 37;
            break;
          case 1:
            key = 126;
            break;
          case 2:
            key = 100;
            break;
          case 3:
            key = 17;
            break;
          default:
            key = 75;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
    }

    /**
     * Initializes the member variables.
     * 
     * @param key
     *            Key associated with the task at the time of creation.
     */
    public ExpiryTask(K key) {
      super();
      if (key == null) {
        throw new IllegalArgumentException(nullKeyMessage);
      }
      this.key = key;
      this.value = ExpiringMap.this.get(key);
    }

    /**
     * The function called by the timer thread after the objects are elapsed.
     * It performs the removal of the key-value pair from the underlying
     * concurrenthashmap.
     */
    @Override
    public void run() {
      // Removes the value this task was scheduled for, if this key still holds
      // it, from the underlying map and hands it to the purge listener, if any.
      V value = ExpiringMap.this.remove(key, this.value) ? this.value : null;
      try {
        if (value != null && purgeListener != null) {
          purgeListener.onPurge(value);
        }
      } catch (IllegalArgumentException ex) {
        throw ex;
      }
    }
  }

  /**
   * An interface to a listener to be called when purging the map. Since the
   * purge operation is perceived as an asynchronous activity, its best to allow
   * clients to listen for such events and perform some activity based on it
   * 
   */
  public interface MapElementPurgeListener<V> {
    /**
     * Called whenver an item in the map is purged
     * 
     * @param v
     *            the purged entity
     */
    public void onPurge(V v);
  }

  /**
   * Performs the activities necessary for removing the map entirely. In
   * particular, it cancels the time used for keeping track of the expirations
   * of elements in the map.
   */
  public void shutdown() {
    try {
      if (expiryTimer != null) {
        expiryTimer.cancel();
      }
    } catch (IllegalArgumentException ex) {
      throw ex;
    }
  }
};
