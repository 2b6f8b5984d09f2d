package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the submitted jobs of a service in a cloud job store. The geoprocessing engine writes and reads that store;
 * without the engine it cannot be scanned here.
 */
public class CloudJobScanner implements Job.IJobScanner
{
	private final String serviceName;

	public CloudJobScanner(String serviceName, JSONObject cloudJobConfig, Logger logger)
	{
		this.serviceName = serviceName;
	}

	public boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> jobQueue, AtomicInteger freeSlots) throws Exception
	{
		throw new IOException("The cloud job store of " + serviceName + " needs the geoprocessing engine, which is not available");
	}
}
