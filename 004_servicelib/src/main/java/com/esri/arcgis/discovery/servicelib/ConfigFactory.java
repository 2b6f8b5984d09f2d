package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A service type's configuration factory, created in a server context.
 */
public interface ConfigFactory extends Remote
{
	void shutdown() throws RemoteException, AGSException;
}
