package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import java.io.Serializable;
import java.util.Collections;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

/**
 * A store whose identities a utility object of the .NET runtime keeps: the store creates that object, by its
 * provider class name, in a server context of its own on the first request, and hands it the requests.
 */
public abstract class DotNetStoreBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: a deserialized store has no context and creates one on its next request.
	 */
	private transient ServerContext context = null;
	private transient UtilityObject utilityObject = null;

	public abstract String getProviderClassName();

	protected synchronized Response handleRequest(Request request) throws Exception
	{
		// Created lazily under the store's lock, so concurrent first requests make one context,
		// not several.
		if (utilityObject == null)
		{
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, "", null);
			try
			{
				utilityObject = context.createUtilityObject(getProviderClassName(), Collections.<String, String>emptyMap());
			}
			catch (Exception e)
			{
				// The new context is terminated so none is left without its utility object. The
				// next request tries again.
				cleanup();
				throw e;
			}
		}
		return utilityObject.handleRequest(request);
	}

	/** Shuts the utility object down and ends its server context. */
	protected synchronized void cleanup() throws Exception
	{
		try
		{
			if (utilityObject != null)
				utilityObject.shutdown();
		}
		finally
		{
			// Cleared even if shutdown throws, so the next request starts with a fresh context.
			utilityObject = null;
			if (context != null)
				context.terminate();
			context = null;
		}
	}
}
