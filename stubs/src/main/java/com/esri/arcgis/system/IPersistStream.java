package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IPersistStream: the members the
 * server's code calls.
 */
public interface IPersistStream
{
	void load(IStream stream) throws IOException, AutomationException;

	void save(IStream stream, int clearDirty) throws IOException, AutomationException;
}
