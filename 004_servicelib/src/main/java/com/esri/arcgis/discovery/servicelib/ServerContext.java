/*
 * Remote (RMI) contract for a context that hosts service objects. It is initialized with an object
 * limit and can be enabled or disabled. It creates services, utility objects and config factories,
 * and each of these calls may fail with a capacity exception. Capacity can be reserved and
 * released, objects removed by id, and the whole context terminated. Because every call may cross
 * a process boundary, each one can raise RemoteException.
 */
package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface ServerContext extends Remote
{
	void init(int maxObjects) throws AGSException, RemoteException;

	void enable(boolean enabled) throws AGSException, RemoteException;

	boolean isEnabled() throws AGSException, RemoteException;

	void setProductCode(EsriProductCode productcode) throws AGSException, RemoteException;

	void setContextID(String id) throws AGSException, RemoteException;

	String getContextID() throws AGSException, RemoteException;

	Service createService(ServiceConfigProperties servicecfg, List<ServerDirectory> serverdirs, Map<String, String> extAliasTable, ServiceCallback servicecallback) throws RemoteException, AGSCapacityException,
			AGSException;

	UtilityObject createUtilityObject(String clsid, Map<String, String> properties) throws RemoteException, AGSCapacityException,
			AGSException;

	ConfigFactory createConfigFactory(String folder, String serviceName,
			String serviceType, String serverObjectClsid, List<ServerDirectory> serverdirs,
			Map<String, String> extAliasTable) throws RemoteException, AGSCapacityException, AGSException;


	boolean reserveCapacity() throws AGSException, RemoteException;

	void release() throws AGSException, RemoteException;

	void terminate() throws AGSException, RemoteException;

	void removeObject(String id) throws RemoteException;
	
	String getPID() throws RemoteException;
}
