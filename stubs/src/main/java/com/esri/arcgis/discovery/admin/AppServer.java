package com.esri.arcgis.discovery.admin;

/**
 * Stands in for 002_admin's AppServer (002_admin/src/main/java/com/esri/arcgis/discovery/admin/AppServer.java),
 * which stays out of the build until the app server it starts (RediscoveryAppServer and its actors, issue 5) comes
 * in, while ServerMachineConfigurator, in the build, names it. It holds only the member the built files call, and no
 * app server: getInstance() answers null. Delete this file when AppServer.java comes into the build.
 */
public abstract class AppServer
{
	public static AppServer getInstance() throws Exception
	{
		return null;
	}

	/** @param serverMachineConfig the machine's ServerMachineConfig, a class of 002_admin that this module cannot name */
	public abstract void configure(Object serverMachineConfig, String cfgfile, String keystoreTemplateFile) throws Exception;
}
