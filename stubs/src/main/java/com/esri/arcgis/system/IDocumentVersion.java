package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * Stand-in for the ArcObjects interface com.esri.arcgis.system.IDocumentVersion: the member the
 * server's code calls.
 */
public interface IDocumentVersion
{
	void setDocumentVersion(int version) throws IOException, AutomationException;
}
