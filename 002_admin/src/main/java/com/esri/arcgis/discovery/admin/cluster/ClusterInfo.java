package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.State;

/**
 * What the site keeps of a cluster besides its machines: its name, the state it is configured to be in and its
 * protocol.
 */
public class ClusterInfo
{
	private final String clusterName;
	private State configuredState = State.STOPPED;
	private ClusterProtocol protocol = null;

	public ClusterInfo(String clusterName)
	{
		this.clusterName = clusterName;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public State getConfiguredState()
	{
		return configuredState;
	}

	public void setConfiguredState(State configuredState)
	{
		this.configuredState = configuredState;
	}

	/** @return the cluster's protocol, or null while it has none */
	public ClusterProtocol getProtocol()
	{
		return protocol;
	}

	public void setProtocol(ClusterProtocol protocol)
	{
		this.protocol = protocol;
	}
}
