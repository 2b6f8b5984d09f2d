package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * A service's worker thread. It creates the service's server object, a UtilityObject of the class
 * the service's class id names, initialized with the service's properties; puts a StartupResponse
 * (or an EmptyResponse with the error) on the response queue and counts the startup latch down.
 * Then it takes the requests from its queue one at a time and puts the server object's answers on
 * the response queue, until a ShutdownRequest comes or the thread is stopped.
 */
public class SOThread extends Thread
{
	private final ServiceConfigProperties properties;
	private final BlockingQueue<Request> inQueue;
	private final BlockingQueue<Response> outQueue;
	private final CountDownLatch startupLatch;
	private volatile boolean stopped = false;
	private Logger logger = null;
	private ServiceCallback callback = null;

	/**
	 * The product code, server directories, extension alias table and job registry path are the
	 * server object's environment in the engine; a Java server object is given its properties only.
	 */
	public SOThread(String serviceID, EsriProductCode productCode, ServiceConfigProperties properties,
			Map<String, String> env, List<ServerDirectory> dirs, String jobRegistryPath,
			BlockingQueue<Request> inQueue, BlockingQueue<Response> outQueue, CountDownLatch startupLatch)
	{
		this.properties = properties;
		this.inQueue = inQueue;
		this.outQueue = outQueue;
		this.startupLatch = startupLatch;
		setName(serviceID);
		setDaemon(true);
	}

	public void run()
	{
		UtilityObject serverObject;
		try
		{
			serverObject = (UtilityObject) Class.forName(properties.getServerObjectClsid()).getDeclaredConstructor().newInstance();
			serverObject.init(properties.getServiceProperties());
			outQueue.add(new StartupResponse(null));
		}
		catch (Throwable t)
		{
			Response response = new EmptyResponse();
			response.setException(t);
			outQueue.add(response);
			return;
		}
		finally
		{
			startupLatch.countDown();
		}

		while (!stopped)
		{
			Request request;
			try
			{
				request = inQueue.take();
			}
			catch (InterruptedException e)
			{
				break;
			}
			if (request instanceof ShutdownRequest)
				break;

			Response response;
			try
			{
				response = serverObject.handleRequest(request);
			}
			catch (Exception e)
			{
				response = new EmptyResponse();
				response.setException(e);
			}
			outQueue.add(response);
		}

		try
		{
			serverObject.shutdown();
		}
		catch (Exception e)
		{
			if (logger != null)
				logger.debug(e);
		}
	}

	/** Ends the thread once the request it is handling, if any, is answered. */
	public void stopThread()
	{
		stopped = true;
		inQueue.add(new ShutdownRequest());
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void setCallback(ServiceCallback callback)
	{
		this.callback = callback;
	}

	public ServiceCallback getCallback()
	{
		return callback;
	}
}
