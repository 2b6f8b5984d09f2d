package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;

/**
 * Manages the folders and services of the site.
 */
public class ServiceManager implements ResourceManager
{
	private ConfigStore configStore = null;

	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException
	{
		this.configStore = configStore;
	}

	public void refresh(ConfigStore configStore) throws AdminException
	{
		this.configStore = configStore;
	}

	public void cleanup() throws AdminException
	{
	}

	public ConfigStore getConfigStore()
	{
		return configStore;
	}

	public Folder[] getAllFolders() throws AdminException
	{
		return configStore.getAllFolders();
	}

	public Service[] getAllServices(String folderName) throws AdminException
	{
		return configStore.getAllServices(folderName);
	}

	private static final String SOURCE_CATALOG = "sourceCatalog";
	private static final String FOLDER_NAME = "folderName";
	private static final String SERVICE_NAME = "serviceName";

	/**
	 * @param catalogFullName the full name of a relational catalog service, as the feature services built from it name
	 *            it in their property sourceCatalog
	 * @return the folder and the name ({"folderName": ..., "serviceName": ...}) of each of those feature services
	 */
	public JSONArray getDependentFeatureServices(String catalogFullName) throws AdminException
	{
		JSONArray dependents = new JSONArray();
		for (Folder folder : getAllFolders())
			for (Service service : getAllServices(folder.getName()))
				if (GISServiceTypes.FeatureServer.toString().equals(service.getType())
						&& catalogFullName.equals(service.getServiceProperty(SOURCE_CATALOG)))
					dependents.put(new JSONObject().put(FOLDER_NAME, folder.getName()).put(SERVICE_NAME, service.getName()));
		return dependents;
	}

	/** @return the service, or null if the folder has no such service */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException
	{
		return configStore.getService(folderName, serviceName, serviceType);
	}

	/**
	 * Writes the service into the folder, replacing the one of the same name and type if there is one.
	 *
	 * @param startService whether the service is to be started once created; starting is the app server's
	 *            (ServiceStarter), not yet part of this manager
	 */
	public void createService(String folderName, Service service, boolean startService) throws AdminException
	{
		configStore.putService(folderName, service);
	}

	/**
	 * Deletes the services with their item information.
	 *
	 * @param ignoreErrors true to go on with the others when a service cannot be deleted, false to stop at it
	 */
	public void deleteServicesEx(List<FQServiceName> services, boolean ignoreErrors) throws AdminException
	{
		for (FQServiceName name : services)
		{
			try
			{
				configStore.deleteService(name.getFolderName(), name.getServiceName(), name.getType());
			}
			catch (AdminException e)
			{
				if (!ignoreErrors)
					throw e;
			}
		}
	}

	/** Writes a file uploaded with the service's item information at folders/destFileName. */
	public void uploadServiceItem(String folderName, String serviceName, String type, String folders,
			String destFileName, InputStream content) throws AdminException
	{
		configStore.putServiceItemInfoUploadedContent(folderName, serviceName, type, folders + File.separator + destFileName,
				content);
	}

	public void updateServiceItemInfo(String folderName, String serviceName, String type, ServiceItemInfo itemInfo)
			throws AdminException
	{
		configStore.putServiceItemInfo(folderName, serviceName, type, itemInfo);
	}

	/**
	 * Asks the administrator of each machine for the statistics of the service's instances on it. A machine that
	 * cannot tell gives statistics marked unavailable.
	 *
	 * @param machines the machines by name
	 */
	public ServiceStatInfo[] getServiceStats(String folderName, Service service, Map<String, ServerMachineConfig> machines)
			throws AdminException
	{
		List<ServiceStatInfo> stats = new ArrayList<ServiceStatInfo>();
		for (String machineName : machines.keySet())
		{
			ServiceStatInfo info;
			try
			{
				info = new AdminClient(configStore.getServerMachine(machineName).getAdminURL(),
						AdminTokenUtil.generateAdminToken(configStore)).getServiceStats(folderName, service.getName(), service.getType());
			}
			catch (Exception e)
			{
				info = new ServiceStatInfo(folderName, service.getName(), service.getType());
				info.setStatisticsAvailable(false);
			}
			info.setMachineName(machineName);
			stats.add(info);
		}
		return stats.toArray(new ServiceStatInfo[0]);
	}
}
