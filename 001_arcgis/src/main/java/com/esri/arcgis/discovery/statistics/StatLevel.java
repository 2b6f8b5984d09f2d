/*
 * Defines one custom logging level, STAT, with value 66, below FINEST (300), so only loggers set
 * at or below 66, such as ALL, emit it.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.logging.Level;

public class StatLevel extends Level
{
  private static final long serialVersionUID = 1L;
  private static final String LEVEL_NAME = "".intern();

  public static final StatLevel STAT = new StatLevel(LEVEL_NAME, 66);

  protected StatLevel(String name, int value)
  {
    super(name, value);
  }
}
