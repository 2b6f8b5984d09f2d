package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IMessage: the members the server's
 * code calls.
 */
public interface IMessage
{
	String getName() throws IOException, AutomationException;

	void setName(String name) throws IOException, AutomationException;

	String getNamespaceURI() throws IOException, AutomationException;

	void setNamespaceURI(String uri) throws IOException, AutomationException;

	IXMLSerializeData getParameters() throws IOException, AutomationException;

	void readXML(IStream stream) throws IOException, AutomationException;

	void writeXML(IStream stream) throws IOException, AutomationException;
}
