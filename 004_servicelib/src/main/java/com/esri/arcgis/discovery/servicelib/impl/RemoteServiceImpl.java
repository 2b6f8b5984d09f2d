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
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The RemoteServiceImpl provides a wrapper/decorator implementation 
 * which implements the Service interface and delegates most calls 
 * to a ServiceImpl instance.
 */
public class RemoteServiceImpl extends UnicastRemoteObject implements Service {

	private static final long serialVersionUID = 1L;
	private ServiceImpl serviceImpl = new ServiceImpl();
	private EsriProductCode productCode = EsriProductCode.SERVER;
	private ServerContext parentContext = null;
	
	/**
	 * Create a new RemoteServiceImpl object.
	 * @throws RemoteException Thrown if the object cannot be exported.
	 */
	public RemoteServiceImpl() throws RemoteException {
		// Empty
	}
	
	/**
	 * Attach to the creating server context object.
	 * 
	 * @param ctx The creating server context.
	 * @throws RemoteException
	 */
	public void setParentContext(ServerContext ctx) throws RemoteException, AGSException
	{
		this.parentContext = ctx;
	}
	
	/**
	 * Set the product with which this service applies. By default, the 
	 * set code is EsriProductCode.SERVER.
	 * 
	 * @param code The EsriProductCode to set.
	 * 
	 * @throws RemoteException
	 * @throws AGSException
	 */
	public void setProductCode(EsriProductCode code) throws RemoteException, AGSException {
		Args.checkForNull(new Object[] { code });
		this.productCode = code;
	}

	public void init(ServiceConfigProperties properties, List<ServerDirectory> dirs, Map<String, String> env, ServiceCallback callback) throws AGSException, RemoteException {

		try {
			serviceImpl.init(UUID.randomUUID().toString(), properties, env, dirs, productCode, callback);
		} catch (Exception cause) {
			throw new AGSException(cause);
		}
	}	
	
	/**
	 * Shuts down and destroys this remote service.
	 * 
	 * @throws AGSException Thrown if shutdown of the service object failed for some reason.
	 * @throws RemoteException  Thrown when RMI encounters an error.
	 */
	public void shutdown() throws AGSException, RemoteException
	{
		try {

			serviceImpl.cleanup();
			if (this.parentContext != null)
			{
					this.parentContext.removeObject(this.getID());
			}
			System.gc();
		}
		catch (Exception ex) {
			throw new AGSException(ex);
		}
	}
	
	public Response handleRequest(Request request)  throws AGSUsageTimeoutException, AGSException, AGSActivationException 
	{
		try {
			return serviceImpl.handleRequest(request);
		} catch (AGSUsageTimeoutException timeoutException) {
			throw timeoutException;
	    } catch (AGSActivationException activationException) {
			throw activationException;
	    } catch (Exception cause) {
			throw new AGSException(cause);
		}
	}
		
	public byte[] handleRequest(byte[] request) throws Exception {
		try {
			
			return serviceImpl.handleRequest(request);
		} catch (Exception cause) {
			throw cause;
		}
	}
		
	/**
	 * Get the service's unique ID.
	 * 
	 * @return String contains system identifier for the service object
	 * 
	 * @throws AGSException thrown if an error is encountered in service identifier generation
	 * @throws RemoteException Thrown if a Java exception occurs.
	 */
	public String getID() throws AGSException, RemoteException
	{
		return serviceImpl.getServiceIdentifier();		
	}

	/**
	 * This method is used to retrieve any startup errors after a
	 * service is instantiated.
	 * 
	 * @return String containing error info
	 * @throws AGSException 
	 * 
	 * @throws RemoteException Thrown if a Java exception occurs.
	 */
	public String getStartupErrors() throws RemoteException, AGSException {
		return serviceImpl.getStartupErrors();
	}

}
