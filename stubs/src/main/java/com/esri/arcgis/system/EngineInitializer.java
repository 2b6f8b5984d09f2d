package com.esri.arcgis.system;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.system.EngineInitializer, which loads the
 * native engine into the calling thread. There is no engine here: it loads nothing.
 */
public class EngineInitializer
{
	public static void initializeServer(int productCode)
	{
	}
}
