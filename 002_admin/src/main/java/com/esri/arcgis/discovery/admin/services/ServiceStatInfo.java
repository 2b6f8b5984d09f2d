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
	private int max = 0;
	private int initializing = 0;
	private int notCreated = 0;
	private int transactions = 0;
	private int totalBusyTime = 0;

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

	/** @return false if the machine could not tell the statistics */
	public boolean isStatisticsAvailable()
	{
		return statisticsAvailable;
	}

	/** @param max the number of instances the machine runs at most */
	public void setMax(int max)
	{
		this.max = max;
	}

	/** @param initializing the number of instances starting */
	public void setInitializing(int initializing)
	{
		this.initializing = initializing;
	}

	/** @param notCreated the number of instances that could still be created */
	public void setNotCreated(int notCreated)
	{
		this.notCreated = notCreated;
	}

	/** @param transactions the number of requests the instances handled */
	public void setTransactions(int transactions)
	{
		this.transactions = transactions;
	}

	/** @param totalBusyTime the milliseconds the instances spent handling requests */
	public void setTotalBusyTime(int totalBusyTime)
	{
		this.totalBusyTime = totalBusyTime;
	}
}
