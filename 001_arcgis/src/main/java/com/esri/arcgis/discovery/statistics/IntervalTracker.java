/*
 * Tracks fixed-length time intervals aligned to the epoch. setInterval must run first, then
 * intervalIsPast reports a passed boundary and advanceIntervalTime moves to the next.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.concurrent.TimeUnit;

public class IntervalTracker
{
  private long intervalInMillis = 0L;
  /**
   * Long.MAX_VALUE keeps intervalIsPast false until setInterval runs.
   */
  private long nextIntervalTime = Long.MAX_VALUE;

  public void setInterval(int magnitude, TimeUnit timeUnit) {
    this.intervalInMillis = timeUnit.toMillis(magnitude);
    long time = System.currentTimeMillis();
    // Long division rounds down: for 1,800,000 ms at time 1,000,000,000 the index is 555 and the
    // next boundary 1,000,800,000. An interval under 1 ms divides by zero.
    long index = (long)Math.floor(time / this.intervalInMillis);
    this.nextIntervalTime = (index * this.intervalInMillis + this.intervalInMillis);
  }

  public long getIntervalInMillis() {
    return this.intervalInMillis;
  }

  public long getNextIntervalTime() {
    return this.nextIntervalTime;
  }

  /**
   * Steps one interval only, so after several missed boundaries it needs repeated calls.
   */
  public void advanceIntervalTime() {
    this.nextIntervalTime += this.intervalInMillis;
  }

  public boolean intervalIsPast() {
    return System.currentTimeMillis() > this.nextIntervalTime;
  }
}
