package com.esri.arcgis.discovery.util;

/**
 * Checks of method arguments.
 */
public class Args
{
	/**
	 * @param args the arguments to check
	 * @throws IllegalArgumentException if any argument is null
	 */
	public static void checkForNull(Object... args)
	{
		if (args == null)
			throw new IllegalArgumentException("null argument");
		for (int i = 0; i < args.length; i++)
			if (args[i] == null)
				throw new IllegalArgumentException("argument " + i + " is null");
	}
}
