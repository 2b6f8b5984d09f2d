package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.server.IServiceDescriptionArray: the member
 * the server's code calls.
 */
public interface IServiceDescriptionArray
{
	void add(IServiceDescription3 description) throws IOException, AutomationException;
}
