/*
 * Keeps live counters for an object pool: objects busy, free and initializing, how many have been
 * counted toward the maximum, and running totals of transactions and busy time. Each counter is
 * its own atomic, so concurrent callers update it without locks. A reading that spans several
 * counters is not one consistent snapshot, though. toJSON reports the configured maximum plus the
 * current values, under keys built in the static block.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectPoolStats
{
  private final int maxSize;
  private final int minSize;
  private volatile AtomicInteger maxObjectCount = new AtomicInteger(0);
  private volatile AtomicInteger busyCount = new AtomicInteger(0);
  private volatile AtomicInteger freeCount = new AtomicInteger(0);
  private volatile AtomicInteger initializingCount = new AtomicInteger(0);
  private final AtomicLong transactionCount = new AtomicLong(0L);
  private final AtomicLong busyTimeTotal = new AtomicLong(0L);
  private static final String[] jsonKeys;
  
  public ObjectPoolStats(int min, int max) {
    maxSize = max;
    minSize = min;
  }
  
  public int getMaxObjects()
  {
    // Caps the count at maxSize. For example, with maxSize 5, seven increments still report 5,
    // while three increments report 3.
    if (maxObjectCount.get() >= maxSize)
    {
      return maxSize;
    }
    
    return maxObjectCount.get();
  }
  
  public int getBusyObjects()
  {
    return busyCount.get();
  }
  
  public int getFreeObjects()
  {
    return freeCount.get();
  }
  
  public int getInitializingObjects()
  {
    return initializingCount.get();
  }
  
  public int getNotCreatedObjects()
  {
    // Objects not yet created are maxSize minus all live objects. For example, max 10 with busy 3,
    // free 4 and initializing 1 gives 10 - 8 = 2. If the three counts sum to 12, the -2 is clamped
    // to 0.
    int notCreated = maxSize - (busyCount.get() + freeCount.get() + 
      initializingCount.get());
    return notCreated < 0 ? 0 : notCreated;
  }
  
  public long getTransactions()
  {
    return transactionCount.get();
  }
  
  public long getTotalBusyTime()
  {
    return busyTimeTotal.get();
  }
  
  public int incrementBusyObjects()
  {
    return busyCount.incrementAndGet();
  }
  
  public int incrementMaxObjects() {
    return maxObjectCount.incrementAndGet();
  }
  
  public int decrementBusyObjects()
  {
    return busyCount.decrementAndGet();
  }
  
  public int incrementFreeObjects()
  {
    return freeCount.incrementAndGet();
  }
  
  public int decrementFreeObjects()
  {
    return freeCount.decrementAndGet();
  }
  
  public int incrementInitializingObjects()
  {
    return initializingCount.incrementAndGet();
  }
  
  public int decrementInitializingObjects()
  {
    return initializingCount.decrementAndGet();
  }
  
  public long incrementInvocationCount(long num)
  {
    return transactionCount.addAndGet(num);
  }
  
  public long incrementInvocationTime(long num)
  {
    return busyTimeTotal.addAndGet(num);
  }
  
  public JSONObject toJSON() {
    JSONObject stats = new JSONObject();
    // jsonKeys is indexed out of order, so reordering the array in the static block changes which
    // key each value is stored under.
    stats.put(jsonKeys[0], maxSize);
    
    stats.put(jsonKeys[4], getFreeObjects());
    stats.put(jsonKeys[6], getBusyObjects());
    stats.put(jsonKeys[1], getInitializingObjects());
    stats.put(jsonKeys[3], getNotCreatedObjects());
    stats.put(jsonKeys[5], getTransactions());
    stats.put(jsonKeys[2], getTotalBusyTime());
    return stats;
  }
  
  // Reverses the XOR masking applied to embedded string constants
  private static String decode(String encoded)
  {
    // A fixed cycle of five keys, so each character i is XORed with keys[i % 5].
    int[] keys = { 115, 87, 4, 25, 42 };
    char[] decodedChars = encoded.toCharArray();
    for (int i = 0; i < decodedChars.length; i++)
      decodedChars[i] = ((char)(decodedChars[i] ^ keys[i % keys.length]));
    return new String(decodedChars).intern();
  }
  
  static
  {
    // Seven keys are built at class load, and toJSON uses every index from 0 to 6 exactly once.
    jsonKeys = new String[] { decode("\036\066\174"), decode("\032\071\155\155\103\022\073\155\143\103\035\060"), decode("\007\070\160\170\106\061\042\167\140\176\032\072\141"), decode("\035\070\160\132\130\026\066\160\174\116"), decode("\025\045\141\174"), decode("\007\045\145\167\131\022\064\160\160\105\035\044"), decode("\021\042\167\140") };
  }
}
