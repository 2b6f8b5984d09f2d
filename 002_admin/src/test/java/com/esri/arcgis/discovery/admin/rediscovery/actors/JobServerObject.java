/*
 * A test geoprocessing server object. It pulls a job id out of a SOAP request and completes the
 * job by writing <jobsDirectory>/<id>.done, where jobsDirectory comes from the init properties. A
 * request with no id, or an id that starts with "fail", throws AGSException, and so does an I/O
 * error while writing.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server object of the tests' geoprocessing service: executes the job an ExecuteJob SOAP request names by writing
 * &lt;jobsDirectory&gt;/&lt;job id&gt;.done; a job whose id starts with "fail" fails.
 */
public class JobServerObject extends UnicastRemoteObject implements UtilityObject
{
	private static final long serialVersionUID = 1L;
	/**
	 * The greedy group captures everything up to the last </JobID> on the same line. For
	 * "<JobID>j1</JobID>" it captures j1.
	 */
	private static final Pattern JOB_ID = Pattern.compile("<JobID>(.*)</JobID>");

	private final String id = UUID.randomUUID().toString();
	private String jobsDirectory;

	public JobServerObject() throws RemoteException
	{
	}

	public void init(Map<String, String> properties)
	{
		jobsDirectory = properties.get("jobsDirectory");
	}

	public String getID()
	{
		return id;
	}

	public Response handleRequest(Request request) throws AGSException
	{
		Matcher m = JOB_ID.matcher(((SoapRequest) request).getSoapRequest());
		// The test's "fail2" job takes this branch, as does any request with no JobID element.
		if (!m.find() || m.group(1).startsWith("fail"))
			throw new AGSException("The job failed");
		try
		{
			// The file's content is the job id itself. The test polls for this file to know the
			// job ran.
			Files.writeString(Path.of(jobsDirectory, m.group(1) + ".done"), m.group(1));
		}
		catch (IOException e)
		{
			// Wrapping the I/O error means callers see the same exception type for every failure.
			throw new AGSException(e);
		}
		return new SoapResponse("<ExecuteJobResponse/>");
	}

	public void shutdown() throws RemoteException
	{
		UnicastRemoteObject.unexportObject(this, true);
	}
}
