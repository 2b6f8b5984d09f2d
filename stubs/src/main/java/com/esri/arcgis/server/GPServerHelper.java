package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Stand-in for the ArcObjects class com.esri.arcgis.server.GPServerHelper, the geoprocessing
 * engine's helper for asynchronous jobs. It keeps the job registry of a job folder as plain files,
 * one a job (&lt;registry&gt;/&lt;job id&gt;.status, its status and message); what needs the engine
 * (the messages, definitions and results of jobs, cloud job stores) is not available here.
 */
public class GPServerHelper
{
	private static final String NOT_AVAILABLE = "The geoprocessing engine is not available";

	private File registry = null;

	public void initJobDir(String jobRegPath, String jobsDirPath, String serviceName, String key) throws IOException, AutomationException
	{
		registry = new File(jobRegPath);
		registry.mkdirs();
	}

	public void initJobStore(String jobStore, String serviceName, String key) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public int getJobStatus(String jobID) throws IOException, AutomationException
	{
		File file = statusFile(jobID);
		if (!file.exists())
			throw new AutomationException(0x80004005, "The job " + jobID + " is not in the job registry");
		Properties status = new Properties();
		try (Reader in = new FileReader(file))
		{
			status.load(in);
		}
		return Integer.parseInt(status.getProperty("status"));
	}

	public void writeJobStatusAndMessage(String jobID, int status, String message) throws IOException, AutomationException
	{
		Properties props = new Properties();
		props.setProperty("status", String.valueOf(status));
		if (message != null)
			props.setProperty("message", message);
		try (Writer out = new FileWriter(statusFile(jobID)))
		{
			props.store(out, null);
		}
	}

	public String getStringRequestMessageType(String request) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public String getBinaryRequestMessageType(byte[] request) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public String getJobIDFromStringResponse(String response) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public String getJobIDFromBinaryResponse(byte[] response) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public void writeStringJobResult(String jobID, String result) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public void writeBinaryJobResult(String jobID, byte[] result) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public void writeRESTJobResult(String jobID, String responseProperties, byte[] result) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public String getStringJobDefinition(String jobID) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public byte[] getBinaryJobDefinition(String jobID) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	public void getRESTJobDefinition(String jobID, String[] resourceName, String[] operationName, String[] operationInput,
			String[] outputFormat, String[] requestProperties) throws IOException, AutomationException
	{
		throw new AutomationException(0x80004001, NOT_AVAILABLE);
	}

	private File statusFile(String jobID) throws AutomationException
	{
		if (registry == null)
			throw new AutomationException(0x80004005, "The job registry is not initialized");
		return new File(registry, jobID + ".status");
	}
}
