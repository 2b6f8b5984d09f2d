package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.UUID;

/**
 * The services catalog as a utility object a server context creates: it starts the catalog's thread,
 * hands it the requests, and ends it on shutdown.
 */
public class RemoteCatalog extends Catalog implements UtilityObject
{
	public RemoteCatalog() throws RemoteException
	{
		UnicastRemoteObject.exportObject(this, 0);
	}

	public void init(Map<String, String> properties) throws AGSException
	{
		try
		{
			// in a server context of its own (an ArcSOC process) the site of the server's folder is not open yet
			if (!SiteManager.getInstance().isSiteReady())
				SiteManager.getInstance().openSite();
			init(UUID.randomUUID().toString());
		}
		catch (Exception e)
		{
			throw new AGSException(e);
		}
	}

	public String getID()
	{
		return getCatalogID();
	}

	public Response handleRequest(Request request) throws AGSException
	{
		try
		{
			return super.handleRequest(request);
		}
		catch (Exception e)
		{
			throw new AGSException(e);
		}
	}

	public void shutdown()
	{
		enqueueRequest(new ShutdownRequest());
		cleanup();
	}
}
