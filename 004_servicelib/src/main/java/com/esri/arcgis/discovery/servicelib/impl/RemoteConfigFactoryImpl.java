/*
 * Publishes a ConfigFactory over RMI and delegates init and shutdown to a private
 * ConfigFactoryImpl. It cannot also extend that class, since it already extends
 * UnicastRemoteObject. That superclass's no-argument constructor exports the object as soon as it
 * is built, which is why the constructor declares RemoteException.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

/**
 * A configuration factory in a server context of its own, exported over RMI.
 */
public class RemoteConfigFactoryImpl extends UnicastRemoteObject implements ConfigFactory
{
	private static final long serialVersionUID = 1L;

	private ConfigFactoryImpl impl = new ConfigFactoryImpl();

	public RemoteConfigFactoryImpl() throws RemoteException
	{
	}

	public void init(String folder, String serviceName, String serviceType, String clsid, List<ServerDirectory> dirs, Map<String, String> env)
	{
		impl.init(folder, serviceName, serviceType, clsid, dirs, env);
	}

	public void shutdown()
	{
		impl.shutdown();
	}
}
