package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.services.FQServiceName;

/**
 * The report of the start of one instance of a service on a machine: how it ended and a message.
 */
public class ServiceStartupReport
{
	private final FQServiceName fqServiceName;
	private final String machineName;
	private ServiceStartupState state = null;
	private String message = null;

	public ServiceStartupReport(FQServiceName fqServiceName, String machineName)
	{
		this.fqServiceName = fqServiceName;
		this.machineName = machineName;
	}

	public String getMachineName()
	{
		return machineName;
	}

	public ServiceStartupState getState()
	{
		return state;
	}

	public void putState(ServiceStartupState state)
	{
		this.state = state;
	}

	public String getMessage()
	{
		return message;
	}

	public void putMessage(String message)
	{
		this.message = message;
	}
}
