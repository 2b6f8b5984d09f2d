/*
 * Remote contract for one hosted service. It is linked to its parent context and product code,
 * then initialized from config properties, server directories, an extension alias table and a
 * callback. It answers requests either as typed Request/Response objects or as raw byte arrays,
 * and is finally shut down.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface Service extends Remote
{	
	void setParentContext(ServerContext serverobjectcontext) throws RemoteException, AGSException;

	void setProductCode(EsriProductCode productcode) throws RemoteException, AGSException;

	void init(ServiceConfigProperties servicecfg, List<ServerDirectory> serverdirs, Map<String, String> extAliasTable, ServiceCallback servicecallback) throws RemoteException, AGSException;

	String getID() throws RemoteException, AGSException;

	String getStartupErrors() throws RemoteException, AGSException;

	Response handleRequest(Request request) throws RemoteException, AGSUsageTimeoutException, 
				AGSException, AGSActivationException;


	byte[] handleRequest(byte[] request) throws Exception;
	
	void shutdown() throws RemoteException, AGSException;	
}
