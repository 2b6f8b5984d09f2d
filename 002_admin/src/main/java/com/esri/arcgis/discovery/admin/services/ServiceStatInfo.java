package com.esri.arcgis.discovery.admin.services;

/**
 * The statistics of the instances of a service on a machine.
 */
public class ServiceStatInfo
{
	private final String folderName;
	private final String serviceName;
	private final String type;
	private String machineName = null;
	private boolean statisticsAvailable = true;
	private int busy = 0;
	private int free = 0;

	public ServiceStatInfo(String folderName, String serviceName, String type)
	{
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.type = type;
	}

	public void setMachineName(String machineName)
	{
		this.machineName = machineName;
	}

	public void setStatisticsAvailable(boolean statisticsAvailable)
	{
		this.statisticsAvailable = statisticsAvailable;
	}

	/** @return the number of instances busy with a request */
	public int getBusy()
	{
		return busy;
	}

	public void setBusy(int busy)
	{
		this.busy = busy;
	}

	/** @return the number of instances running and free */
	public int getFree()
	{
		return free;
	}

	public void setFree(int free)
	{
		this.free = free;
	}
}
