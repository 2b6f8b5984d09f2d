/*
 * Deletes the files of readers reporting an age in days at or above a limit; zero or negative
 * limits delete nothing.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.List;

public class StatCompactor
{
  private List<StatisticsReader> readers;

  public StatCompactor(List<StatisticsReader> statReaders)
  {
    this.readers = statReaders;
  }

  public void deleteOlderThan(int days) {
    if (days <= 0) return;
    for (StatisticsReader reader : this.readers)
      if (reader.getAgeInDays() >= days) reader.deleteFile();
  }
}
