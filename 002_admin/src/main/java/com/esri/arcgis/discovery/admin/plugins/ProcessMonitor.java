package com.esri.arcgis.discovery.admin.plugins;

/**
 * Flags the node agent's plugins read.
 */
public class ProcessMonitor
{
	public static boolean flowFlag;
	public static boolean stopFlag;
}
