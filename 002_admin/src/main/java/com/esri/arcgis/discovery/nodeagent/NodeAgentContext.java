package com.esri.arcgis.discovery.nodeagent;

import java.io.File;
import java.nio.file.Files;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * What the node agent hands its plugins and observers.
 */
public class NodeAgentContext
{
	private static final File SYS_VENDOR = new File("/sys/class/dmi/id/sys_vendor");

	private final Logger logger;

	public NodeAgentContext(Logger logger)
	{
		this.logger = logger;
	}

	public Logger getLogger()
	{
		return logger;
	}

	/** @return true on an Amazon EC2 machine, whose firmware names Amazon as its vendor */
	public static boolean isRunningOnAWS()
	{
		try
		{
			return SYS_VENDOR.exists() && Files.readString(SYS_VENDOR.toPath()).contains("Amazon");
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
