package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IXMLSerialize: an object that writes
 * its values into a message.
 */
public interface IXMLSerialize
{
	void serialize(IXMLSerializeData data) throws IOException, AutomationException;
}
