package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * An object a server context creates by class name, outside any service. A service's server object
 * is one too: its worker thread creates it from the service's class id and hands it the requests.
 */
public interface UtilityObject extends Remote
{
	void init(Map<String, String> properties) throws RemoteException, AGSException;

	String getID() throws RemoteException, AGSException;

	Response handleRequest(Request request) throws RemoteException, AGSException;

	void shutdown() throws RemoteException, AGSException;
}
