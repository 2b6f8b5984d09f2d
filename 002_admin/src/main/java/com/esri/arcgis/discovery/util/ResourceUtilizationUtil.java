package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;

/**
 * The resources of this machine: its memory and processor cores.
 */
public class ResourceUtilizationUtil
{
	/** Units of memory */
	public enum STORAGE_UNIT
	{
		GIGABYTE(1L << 30);

		private final long bytes;

		private STORAGE_UNIT(long bytes)
		{
			this.bytes = bytes;
		}
	}

	/** @return the physical memory of the machine, in whole units */
	public static long getTotalMemory(STORAGE_UNIT unit)
	{
		return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / unit.bytes;
	}

	public static int getNumberOfCores()
	{
		return Runtime.getRuntime().availableProcessors();
	}
}
