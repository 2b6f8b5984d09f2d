package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IXMLSerialize;
import com.esri.arcgis.system.IXMLSerializeData;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects proxy com.esri.arcgis.server.IServiceDescription3Proxy, which creates
 * a ServiceDescription object of the engine (by class id, on a host): here a plain holder of the
 * description, written into a SOAP message as a ServiceDescription.
 */
public class IServiceDescription3Proxy implements IServiceDescription3, IXMLSerialize
{
	private String name;
	private String type;
	private String parentType;
	private String description;
	private String capabilities;
	private String url;

	/** @param clsid, host, authInfo where the engine would create the object: not used here */
	public IServiceDescription3Proxy(String clsid, String host, Object authInfo)
	{
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setParentType(String parentType)
	{
		this.parentType = parentType;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setCapabilities(String capabilities)
	{
		this.capabilities = capabilities;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public void serialize(IXMLSerializeData data) throws IOException, AutomationException
	{
		data.addString("Name", name);
		data.addString("Type", type);
		data.addString("Capabilities", capabilities);
		data.addString("URL", url);
		data.addString("ParentType", parentType);
		data.addString("Description", description);
	}
}
