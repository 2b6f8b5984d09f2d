package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.services.FQServiceName;

/**
 * The result of the start of a service on the machines of its cluster: either one state with a message, or the
 * reports of its instances, from which the state is worked out.
 */
public class ServiceStartupResult
{
	private final FQServiceName fqServiceName;
	private final ServiceStartupState state;
	private final String message;
	private final ServiceStartupReport[] reports;

	public ServiceStartupResult(FQServiceName fqServiceName, ServiceStartupState state, String message)
	{
		this.fqServiceName = fqServiceName;
		this.state = state;
		this.message = message;
		this.reports = new ServiceStartupReport[0];
	}

	public ServiceStartupResult(FQServiceName fqServiceName, ServiceStartupReport[] reports)
	{
		this.fqServiceName = fqServiceName;
		this.state = null;
		this.message = null;
		this.reports = reports;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * @param machineName the machine whose instances count, or null for all machines
	 * @return STARTED if each instance started, STARTED_WITH_ERRORS if only some did, else FAILED if one failed, else
	 *         TIMEOUT
	 */
	public ServiceStartupState getState(String machineName)
	{
		if (state != null)
			return state;
		boolean started = false, failed = false, timedOut = false;
		for (ServiceStartupReport report : reports)
		{
			if (machineName != null && !machineName.equalsIgnoreCase(report.getMachineName()))
				continue;
			if (report.getState() == ServiceStartupState.STARTED)
				started = true;
			else if (report.getState() == ServiceStartupState.FAILED)
				failed = true;
			else
				timedOut = true;
		}
		if (!failed && !timedOut)
			return ServiceStartupState.STARTED;
		if (started)
			return ServiceStartupState.STARTED_WITH_ERRORS;
		return failed ? ServiceStartupState.FAILED : ServiceStartupState.TIMEOUT;
	}
}
