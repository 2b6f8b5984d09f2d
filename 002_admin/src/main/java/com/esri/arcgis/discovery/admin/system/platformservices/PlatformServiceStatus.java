package com.esri.arcgis.discovery.admin.system.platformservices;

import java.util.Map;
import java.util.TreeMap;

import com.esri.arcgis.discovery.admin.State;

/**
 * The state of a platform service: the one the site's configuration gives it, and the one it has on each machine.
 */
public class PlatformServiceStatus
{
	private State configuredState;
	private final Map<String, State> rtStates = new TreeMap<String, State>();

	public State getConfiguredState()
	{
		return configuredState;
	}

	public void setConfiguredState(State configuredState)
	{
		this.configuredState = configuredState;
	}

	/** Sets the state the service has on the machine. */
	public void setRtState(String machineName, State state)
	{
		rtStates.put(machineName, state);
	}
}
