package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.system.MemoryBlobStream. The binary form of
 * ArcObjects objects is the engine's: it cannot be read or written here.
 */
public class MemoryBlobStream implements IStream, IMemoryBlobStream2, IDocumentVersion
{
	public void importFromMemory(byte[] data, int size) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, "The binary stream of the engine is not available");
	}

	public void getMemory(byte[][] data, int[] size) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, "The binary stream of the engine is not available");
	}

	public void setDocumentVersion(int version) throws IOException, AutomationException
	{
	}
}
