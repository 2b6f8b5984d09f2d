package com.esri.arcgis.discovery.util.gp;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A submitted geoprocessing job waiting to be executed: its id and the properties of the request that submitted it.
 */
public class Job
{
	/** Finds submitted jobs and queues them for the executors. */
	public interface IJobScanner
	{
		/**
		 * Takes submitted jobs, as many as the free executors can run, out of the store into the queue.
		 *
		 * @return true if it queued a job
		 */
		boolean pluckJobsAndPutIntoExecutorQueue(LinkedBlockingQueue<Job> jobQueue, AtomicInteger freeSlots) throws Exception;
	}

	private final String jobID;
	private final JSONObject requestProperties;

	/** @param requestProperties the properties of the submitting request, or null */
	public Job(String jobID, JSONObject requestProperties)
	{
		this.jobID = jobID;
		this.requestProperties = requestProperties;
	}

	public String getJobID()
	{
		return jobID;
	}

	public JSONObject getRequestProperties()
	{
		return requestProperties;
	}
}
