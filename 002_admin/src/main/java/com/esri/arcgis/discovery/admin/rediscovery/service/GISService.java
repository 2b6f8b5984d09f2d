/*
 * Hosts one service instance. init records the service's folder, name, type and stored
 * configuration. start looks up the type in the provider's type manager, or the default one when
 * the service names no provider, builds the configuration properties and the site's server
 * directories, then creates a server context and the service in it. handleRequest forwards each
 * request to that instance. uninit shuts the instance down and stop ends the context; both null
 * their field, so a second call does nothing. Subclasses choose where the context runs by
 * overriding getContextType.
 */
package com.esri.arcgis.discovery.admin.rediscovery.service;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An instance of a service, hosted in a server context of its own: here in this process. Its server object is the
 * class the CLSID of the service's type names, in the type definitions of the service's provider.
 */
public class GISService
{
	private String folderName;
	private String serviceName;
	private String serviceType;
	private Service serviceConfig;
	private ServerContext context = null;
	private com.esri.arcgis.discovery.servicelib.Service instance = null;

	public void init(String folderName, String serviceName, String serviceType, Service serviceConfig)
	{
		this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.serviceConfig = serviceConfig;
	}

	/** Creates the server context and the service instance in it. */
	public void start() throws Exception
	{
		String provider = serviceConfig.getProvider();
		ServiceTypeInfo typeInfo = (provider == null ? TypeManager.getTypeManager() : TypeManager.getTypeManager(provider))
				.getServiceTypeInfo(serviceType);
		// An unknown type ends the start here, before any context is created.
		if (typeInfo == null)
			throw new IllegalStateException("The service type " + serviceType + " is not defined");
		ServiceConfigProperties config = new ServiceConfigProperties(folderName, serviceName, serviceType, typeInfo.getTypeCLSID());
		// Service properties are set only when the stored service has JSON properties; the map
		// from JSONUtil is copied into a new HashMap.
		if (serviceConfig.getJsonProperties() != null)
			config.setServiceProperties(new HashMap<String, String>(JSONUtil.toMap(serviceConfig.getJsonProperties())));
		config.setServiceCapabilities(serviceConfig.getCapabilities());
		config.setMaxStartupTime(serviceConfig.getMaxStartupTime());
		config.setMaxUsageTime(serviceConfig.getMaxUsageTime());

		List<com.esri.arcgis.discovery.servicelib.ServerDirectory> dirs = new ArrayList<com.esri.arcgis.discovery.servicelib.ServerDirectory>();
		// Every directory of every admin directory type is passed on, mapped to the service
		// library's type of the same name; valueOf throws IllegalArgumentException if that library
		// has no such constant.
		for (ServerDirectoryType type : ServerDirectoryType.values())
			for (ServerDirectory dir : SiteManager.getInstance().getSystemManager().getAllDirectories(type))
				dirs.add(new com.esri.arcgis.discovery.servicelib.ServerDirectory(dir.getDirectoryPath(), null, null,
						com.esri.arcgis.discovery.servicelib.ServerDirectoryType.valueOf(type.name())));

		// The context type comes from getContextType, so a subclass can host the instance
		// elsewhere without changing start.
		context = ServerContextFactory.createContext(getContextType(), 1, EsriProductCode.SERVER, "", null);
		instance = context.createService(config, dirs, new HashMap<String, String>(), null);
	}

	/** @return where the server context runs */
	protected ServerContextType getContextType()
	{
		return ServerContextType.INPROC;
	}

	public Response handleRequest(Request request) throws Exception
	{
		// Throws NullPointerException if start has not run or uninit has cleared the instance.
		return instance.handleRequest(request);
	}

	/** Shuts the service instance down. */
	public void uninit() throws Exception
	{
		if (instance != null)
			instance.shutdown();
		instance = null;
	}

	/** Ends the server context. */
	public void stop() throws Exception
	{
		if (context != null)
			context.terminate();
		context = null;
	}
}
