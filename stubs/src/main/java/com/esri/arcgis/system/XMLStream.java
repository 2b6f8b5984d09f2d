package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.system.XMLStream: holds the XML text a
 * message reads or writes.
 */
public class XMLStream implements IXMLStream, IStream
{
	String xml = "";

	public void loadFromString(String xml) throws IOException, AutomationException
	{
		this.xml = xml;
	}

	public String saveToString() throws IOException, AutomationException
	{
		return xml;
	}
}
