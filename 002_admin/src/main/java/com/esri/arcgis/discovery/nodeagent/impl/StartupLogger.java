package com.esri.arcgis.discovery.nodeagent.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the node agent's startup progress to the console, before and beside the log service.
 */
public class StartupLogger
{
	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static void sysout(String message)
	{
		System.out.println(now() + " " + message);
	}

	public static void error(String message, Throwable t)
	{
		System.err.println(now() + " " + message);
		if (t != null)
			t.printStackTrace();
	}
}
