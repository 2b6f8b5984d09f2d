package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IXMLSerialize;
import com.esri.arcgis.system.IXMLSerializeData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ArcObjects proxy com.esri.arcgis.server.IServiceDescriptionArrayProxy, which
 * creates a ServiceDescriptionArray object of the engine: here a plain list, written into a SOAP
 * message as one ServiceDescription after another.
 */
public class IServiceDescriptionArrayProxy implements IServiceDescriptionArray, IXMLSerialize
{
	private final List<IServiceDescription3> descriptions = new ArrayList<IServiceDescription3>();

	/** @param clsid, host, authInfo where the engine would create the object: not used here */
	public IServiceDescriptionArrayProxy(String clsid, String host, Object authInfo)
	{
	}

	public void add(IServiceDescription3 description)
	{
		descriptions.add(description);
	}

	public void serialize(IXMLSerializeData data) throws IOException, AutomationException
	{
		for (IServiceDescription3 description : descriptions)
			data.addObject("ServiceDescription", description);
	}
}
