/*
 * Converts file paths between Unix form and a drive-prefixed, backslash-separated form used under
 * Wine, on top of the OS checks inherited from OSUtil. A static initializer chooses the drive
 * prefix once at class load and stores it in wineDriveLtr, which the conversion methods then read.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

public class AGSOSUtil extends OSUtil
{
  public static final String winPathSep = "\\"; 
  public static final String unixPathSep = "/"; 
  public static String wineDriveLtr = null;

  // On non-Windows systems, derive the drive prefix from the ArcGIS home directory.
  static
  {
    // Any exception from the home-directory lookup is swallowed, so wineDriveLtr keeps its initial
    // null and class loading still succeeds.
    try
    {
      if (!isWindows())
      {
        String homeDir = PathFinder.getArcGISHomeDir();
        if (homeDir.startsWith(decode("\061")))
          wineDriveLtr = decode("\104\136");
        else
          wineDriveLtr = decode("");
      }
    }
    catch (Exception ex)
    {
      // ignored
    }
  }

  // Decodes a string stored XOR-encoded with a five-value key.
  private static String decode(String encoded)
  {
    // Each char is XORed with a key that cycles on index mod 5, so applying decode twice returns
    // the input; intern makes equal results share one String instance.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key = 30; break;
        case 1: key = 100; break;
        case 2: key = 94; break;
        case 3: key = 33; break;
        default: key = 49; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Prepends the drive prefix and turns every forward slash into a backslash, so /opt/data becomes
   * the prefix followed by \opt\data.
   */
  public static String unixToWinePath(String unixPath) 
  { return wineDriveLtr + unixPath.replace(unixPathSep, winPathSep); }

  // Not supported; always returns null.
  public static String winToWinePath(String winPath)
  { return null; }

  /**
   * Backslashes become slashes first and only then is the prefix removed, so the prefix is matched
   * against the slash form of the path.
   */
  public static String wineToUnixPath(String winPath) 
  { return winPath.replace(winPathSep, unixPathSep).replace(wineDriveLtr, ""); }

  public static String toNativePath(String path)
  { return (isWine()) ? wineToUnixPath(path) : path; }

}
