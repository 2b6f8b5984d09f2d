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
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStarter;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.services.startup.ServiceUndeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.util.IPUtil;

/**
 * Manages the folders and services of the site.
 */
public class ServiceManager implements ResourceManager
{
	/** The folder, among the files uploaded with a service's item information, of its thumbnail */
	private static final String THUMBNAIL_FOLDER = "thumbnail";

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
	 * @param startService whether to start the service on the machines of its cluster once created
	 */
	public void createService(String folderName, Service service, boolean startService) throws AdminException
	{
		configStore.putService(folderName, service);
		if (startService)
			startService(new FQServiceName(folderName, service.getName(), service.getType()));
	}

	/** Writes the changed service, in place of the one of the same name and type. */
	public void editService(String folderName, Service service) throws AdminException
	{
		configStore.putService(folderName, service);
	}

	/** Starts the services, each on the machines of its cluster (ServiceStarter). */
	public void startServices(List<FQServiceName> services) throws AdminException
	{
		for (FQServiceName name : services)
			startService(name);
	}

	private void startService(FQServiceName name) throws AdminException
	{
		try
		{
			new ServiceStarter(name).call();
		}
		catch (AdminException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	/**
	 * Starts the services on this machine's app server and records the startup report of each instance that the
	 * service is to run: started for each that runs within the service's startup time, else failed if the app server
	 * could not start the service, or timed out.
	 *
	 * @param forceDeploy true to deploy a service again if the app server has it already
	 */
	public void deployServicesLocal(List<FQServiceName> services, boolean forceDeploy) throws AdminException
	{
		String machineName = IPUtil.getFQLocalHost();
		String user = AdminProperties.get(AdminProperties.APPSERVER_USER);
		for (FQServiceName name : services)
		{
			String folder = name.getFolderName(), service = name.getServiceName(), type = name.getType();
			Service config = configStore.getService(folder, service, type);
			int started = 0;
			ServiceStartupState state = ServiceStartupState.TIMEOUT;
			String message = null;
			try
			{
				AppServer appServer = AppServer.getInstance();
				appServer.deployService(folder, service, type, null, forceDeploy);
				long end = System.currentTimeMillis() + config.getMaxStartupTime() * 1000;
				while ((started = appServer.isServiceStarted(folder, service, type, user, configStore.getSitePassword())) < config
						.getMinInstancesPerNode() && System.currentTimeMillis() < end)
					Thread.sleep(100);
			}
			catch (Exception e)
			{
				state = ServiceStartupState.FAILED;
				message = e.getMessage();
			}
			started = Math.max(started, 0);
			for (int i = 0; i < Math.max(started, config.getMinInstancesPerNode()); i++)
			{
				ServiceStartupReport report = new ServiceStartupReport(name, machineName);
				report.putState(i < started ? ServiceStartupState.STARTED : state);
				report.putMessage(i < started ? null : message);
				configStore.putServiceStartupReport(folder, service, type, machineName, report);
			}
		}
	}

	/** Unassigns the services of the cluster from it. */
	public void removeClusterReferences(String clusterName) throws AdminException
	{
		for (Folder folder : configStore.getAllFolders())
			for (Service service : configStore.getAllServices(folder.getName()))
				if (clusterName.equals(service.getClusterName()))
				{
					service.setClusterName(null);
					configStore.putService(folder.getName(), service);
				}
	}

	/** @return the folder, or null if the site has no folder of that name */
	public Folder getFolder(String folderName) throws AdminException
	{
		return configStore.getFolder(folderName);
	}

	public void createFolder(Folder folder) throws AdminException
	{
		configStore.putFolder(folder);
	}

	/** @return the service's item information, empty if it has none */
	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String type) throws AdminException
	{
		return configStore.getServiceItemInfo(folderName, serviceName, type);
	}

	/**
	 * Deletes the services with their item information, each taken off the app servers of the site's machines first.
	 *
	 * @param ignoreErrors true to go on with the others when a service cannot be deleted, false to stop at it
	 */
	public void deleteServicesEx(List<FQServiceName> services, boolean ignoreErrors) throws AdminException
	{
		for (FQServiceName name : services)
		{
			try
			{
				// a machine that does not run the service has nothing to take off
				new ServiceUndeployer(name).undeployService(configStore.getAllServerMachines(), true);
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
		if (itemInfo.getThumbnailData() != null)
			uploadServiceItem(folderName, serviceName, type, THUMBNAIL_FOLDER, itemInfo.getThumbnailFilename(), itemInfo.getThumbnailData());
	}

	/**
	 * Asks the administrator of each machine for the statistics of the service's instances on it, this machine's app
	 * server in this process. A machine that cannot tell gives statistics marked unavailable.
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
				if (IPUtil.isLocalHost(machineName))
					info = AppServer.getInstance().getServiceStats(folderName, service.getName(), service.getType(),
							AdminProperties.get(AdminProperties.APPSERVER_USER), configStore.getSitePassword());
				else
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
