package com.esri.arcgis.discovery.admin.services.jobs;

/**
 * A job of an asynchronous geoprocessing service: its id and its status (esriJobSucceeded ...).
 */
public class EsriJob
{
	private final String jobId;
	private final String status;

	public EsriJob(String jobId, String status)
	{
		this.jobId = jobId;
		this.status = status;
	}

	public String getJobId()
	{
		return jobId;
	}

	public String getStatus()
	{
		return status;
	}
}
