package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IStringArray: the member the
 * server's code calls.
 */
public interface IStringArray
{
	void add(String value) throws IOException, AutomationException;
}
