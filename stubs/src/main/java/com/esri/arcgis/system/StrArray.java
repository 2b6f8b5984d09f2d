package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.system.StrArray: a list of strings, written
 * into a SOAP message as an ArrayOfString.
 */
public class StrArray implements IStringArray, IXMLSerialize
{
	private final List<String> values = new ArrayList<String>();

	public void add(String value)
	{
		values.add(value);
	}

	public void serialize(IXMLSerializeData data) throws IOException, AutomationException
	{
		for (String value : values)
			data.addString("String", value);
	}
}
