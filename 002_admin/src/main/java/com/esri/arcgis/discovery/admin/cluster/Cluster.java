package com.esri.arcgis.discovery.admin.cluster;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of the site: machines that host the same services.
 */
public class Cluster
{
	private final ClusterInfo clusterInfo;
	private final List<String> machines = new ArrayList<String>();

	public Cluster(ClusterInfo clusterInfo)
	{
		this.clusterInfo = clusterInfo;
	}

	public ClusterInfo getClusterInfo()
	{
		return clusterInfo;
	}

	/** @return the names of the cluster's machines */
	public String[] getMachines()
	{
		return machines.toArray(new String[0]);
	}

	public void addMachine(String machineName)
	{
		if (!hasMachine(machineName))
			machines.add(machineName);
	}

	public boolean hasMachine(String machineName)
	{
		return machines.contains(machineName);
	}
}
