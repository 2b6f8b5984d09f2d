package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

/**
 * A machine of a ZooKeeper ensemble: its name and its server ID in the ensemble's configuration.
 */
public class ZooKeeperMachineInfo
{
	private final String machineName;
	private final String machineID;

	public ZooKeeperMachineInfo(String machineName, String machineID)
	{
		this.machineName = machineName;
		this.machineID = machineID;
	}

	public String getMachineName()
	{
		return machineName;
	}

	public String getMachineID()
	{
		return machineID;
	}
}
