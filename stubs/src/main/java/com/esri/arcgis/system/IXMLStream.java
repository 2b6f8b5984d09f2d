package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IXMLStream: the members the
 * server's code calls.
 */
public interface IXMLStream
{
	void loadFromString(String xml) throws IOException, AutomationException;

	String saveToString() throws IOException, AutomationException;
}
