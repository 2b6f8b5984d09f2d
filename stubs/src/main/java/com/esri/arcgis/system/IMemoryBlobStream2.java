package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IMemoryBlobStream2: the members the
 * server's code calls.
 */
public interface IMemoryBlobStream2
{
	void importFromMemory(byte[] data, int size) throws IOException, AutomationException;

	void getMemory(byte[][] data, int[] size) throws IOException, AutomationException;
}
