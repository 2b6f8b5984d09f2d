package com.esri.arcgis.discovery.util;

/**
 * Path conversions.
 */
public class PathUtil
{
	/**
	 * Turns a path written the Windows way (drive letter, backslashes), as the server's Windows-born
	 * processes report it, into this system's form.
	 *
	 * @param path the path
	 * @return the path unchanged on Windows; elsewhere without its drive letter and with forward slashes
	 */
	public static String toNativePath(String path)
	{
		if (OSUtil.isWindows())
			return path;
		return path.replaceFirst("^[A-Za-z]:", "").replace('\\', '/');
	}
}
