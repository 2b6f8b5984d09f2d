/*
 * Runs a service in the caller's process by forwarding each Service call to one ServiceImpl and
 * turning checked failures into AGSException. The order of calls matters. setProductCode must come
 * before init, because init hands ServiceImpl the current code (SERVER by default) together with a
 * fresh random UUID string. setParentContext must come before shutdown, so that shutdown can
 * remove the service from that context by its id once cleanup has run.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An in-process service: the Service interface over a ServiceImpl, as RemoteServiceImpl is for a
 * service in a server context of its own.
 */
public class LocalServiceImpl implements Service
{
	private ServiceImpl serviceImpl = new ServiceImpl();
	private EsriProductCode productCode = EsriProductCode.SERVER;
	private ServerContext parentContext = null;

	public void setParentContext(ServerContext ctx) throws RemoteException, AGSException
	{
		this.parentContext = ctx;
	}

	public void setProductCode(EsriProductCode code) throws RemoteException, AGSException
	{
		Args.checkForNull(new Object[] { code });
		this.productCode = code;
	}

	public void init(ServiceConfigProperties properties, List<ServerDirectory> dirs, Map<String, String> env, ServiceCallback callback) throws RemoteException, AGSException
	{
		try
		{
			// Each init call passes a newly generated UUID string as the first argument, so two
			// inits never pass the same value.
			serviceImpl.init(UUID.randomUUID().toString(), properties, env, dirs, productCode, callback);
		}
		catch (Exception cause)
		{
			throw new AGSException(cause);
		}
	}

	public String getID() throws RemoteException, AGSException
	{
		return serviceImpl.getServiceIdentifier();
	}

	public String getStartupErrors() throws RemoteException, AGSException
	{
		return serviceImpl.getStartupErrors();
	}

	public Response handleRequest(Request request) throws RemoteException, AGSUsageTimeoutException, AGSException, AGSActivationException
	{
		try
		{
			return serviceImpl.handleRequest(request);
		}
		catch (AGSUsageTimeoutException | AGSActivationException e)
		{
			// Timeout and activation failures are rethrown unchanged so callers can tell them
			// apart. Every other exception, a RemoteException or an AGSException included, is
			// wrapped in a new AGSException.
			throw e;
		}
		catch (Exception cause)
		{
			throw new AGSException(cause);
		}
	}

	/**
	 * Unlike the Request overload, this path lets every exception from ServiceImpl through without
	 * wrapping it.
	 */
	public byte[] handleRequest(byte[] request) throws Exception
	{
		return serviceImpl.handleRequest(request);
	}

	public void shutdown() throws RemoteException, AGSException
	{
		serviceImpl.cleanup();
		// Without a parent context (setParentContext never called, or called with null), shutdown
		// only cleans up ServiceImpl.
		if (parentContext != null)
			parentContext.removeObject(getID());
	}
}
