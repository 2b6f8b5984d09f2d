package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.server.IServiceDescription3: the members the
 * server's code calls.
 */
public interface IServiceDescription3
{
	void setName(String name) throws IOException, AutomationException;

	void setType(String type) throws IOException, AutomationException;

	void setParentType(String parentType) throws IOException, AutomationException;

	void setDescription(String description) throws IOException, AutomationException;

	void setCapabilities(String capabilities) throws IOException, AutomationException;

	void setURL(String url) throws IOException, AutomationException;
}
