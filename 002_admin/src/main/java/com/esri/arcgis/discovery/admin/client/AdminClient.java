package com.esri.arcgis.discovery.admin.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

/**
 * The client of a machine's administrator: posts an operation, with an admin token, to a URL under the machine's
 * admin URL, and reads the JSON answer. Made without a URL, it is the client of this machine's administrator, which
 * runs in this process: it answers from the site this process has open.
 */
public class AdminClient
{
	private static final String TOKEN = "token";
	private static final String STAT_CONFIG = "statConfig";
	private static final String TOKEN_SERVICE_URL = "/tokens/";
	private static final String MESSAGE_FORMAT = "messageFormat";
	private static final String MESSAGE_VERSION = "messageVersion";
	private static final String SERVICES = "services";
	private static final String FOLDER_NAME = "folderName";
	private static final String SERVICE_NAME = "serviceName";
	private static final String TYPE = "type";
	private static final String CLUSTER_NAME = "clusterName";
	private static final String DEPLOY_SERVICES = "deployServices";
	private static final String CLEAN_SERVICES = "cleanServices";

	private final String adminURL;
	private final String token;

	public AdminClient(String adminURL, String token)
	{
		this.adminURL = adminURL;
		this.token = token;
	}

	/** The client of this machine's administrator, in this process. */
	public AdminClient()
	{
		this(null, null);
	}

	/** Asks the machine to bring its copy of the site's configuration up to date. */
	public void synchronizeWithSiteLocal() throws AdminClientException
	{
		post("local/synchronizeWithSite", null);
	}

	/** Gives the machine's log service the statistics settings. */
	public void updateStatsLocal(StatConfig statConfig) throws AdminClientException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(STAT_CONFIG, statConfig.toJSON().toString());
		post("local/updateStats", params);
	}

	/** @return the statistics of the instances of the service on the machine */
	public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType) throws AdminClientException
	{
		String folder = Folder.ROOT.equals(folderName) ? "" : folderName + "/";
		JSONObject answer = post("services/" + folder + serviceName + "." + serviceType + "/statistics", null);
		ServiceStatInfo stats = new ServiceStatInfo(folderName, serviceName, serviceType);
		stats.setBusy(answer.getInt("busy"));
		stats.setFree(answer.getInt("free"));
		return stats;
	}

	/** The property of a platform service's state in the answers */
	private static final String STATE = "state";

	/** @return the state of the platform service on the machine */
	public State getPlatformServiceStatusLocal(String serviceId) throws AdminClientException
	{
		return State.valueOf(post(platformService(serviceId) + "/statusLocal", null).getString(STATE));
	}

	/** Starts the platform service on the machine. @return its state there */
	public State startPlatformServiceLocal(String serviceId) throws AdminClientException
	{
		return State.valueOf(post(platformService(serviceId) + "/startLocal", null).getString(STATE));
	}

	/** Stops the platform service on the machine. @return its state there */
	public State stopPlatformServiceLocal(String serviceId) throws AdminClientException
	{
		return State.valueOf(post(platformService(serviceId) + "/stopLocal", null).getString(STATE));
	}

	/** Removes the machine's local configuration of the platform service. */
	public void resetPlatformServiceLocal(String serviceId) throws AdminClientException
	{
		post(platformService(serviceId) + "/resetLocal", null);
	}

	/** @return the health of the platform service on the machine */
	public JSONObject getPlatformServiceHealthLocal(String serviceId) throws AdminClientException
	{
		return post(platformService(serviceId) + "/healthLocal", null);
	}

	private static String platformService(String serviceId)
	{
		return "system/platformservices/" + serviceId;
	}

	/** Asks the machine to start the services on its app server; it records their startup reports in the site. */
	public void deployServicesLocal(List<FQServiceName> services) throws AdminClientException
	{
		post("local/deployServices", servicesParams(services));
	}

	/** Asks the machine to take the services off its app server. */
	public void undeployServicesLocal(List<FQServiceName> services) throws AdminClientException
	{
		post("local/undeployServices", servicesParams(services));
	}

	/** Asks the machine to apply the protocol of the cluster, which it reads from the site, to its app server. */
	public void applyClusterProtocolLocal(Cluster cluster) throws AdminClientException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(CLUSTER_NAME, cluster.getClusterInfo().getClusterName());
		post("local/applyClusterProtocol", params);
	}

	/** Asks the machine to start its app server, and then the started services of its cluster if told to. */
	public void startMachineLocal(boolean deployServices) throws AdminClientException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(DEPLOY_SERVICES, String.valueOf(deployServices));
		post("local/start", params);
	}

	/** Asks the machine to stop its app server, taking its services off it first if told to. */
	public void stopMachineLocal(boolean cleanServices) throws AdminClientException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(CLEAN_SERVICES, String.valueOf(cleanServices));
		post("local/stop", params);
	}

	private static Map<String, String> servicesParams(List<FQServiceName> services)
	{
		JSONArray list = new JSONArray();
		for (FQServiceName name : services)
			list.put(new JSONObject().put(FOLDER_NAME, name.getFolderName()).put(SERVICE_NAME, name.getServiceName()).put(TYPE, name.getType()));
		Map<String, String> params = new HashMap<String, String>();
		params.put(SERVICES, list.toString());
		return params;
	}

	private JSONObject post(String path, Map<String, String> params) throws AdminClientException
	{
		String url = adminURL + "/" + path;
		Map<String, String> props = params == null ? new HashMap<String, String>() : params;
		props.put(TOKEN, token);
		try
		{
			JSONObject answer = HttpUtil.postPropsToURL(url, props, null, null);
			HttpUtil.assertResponseSuccess(answer, url);
			return answer;
		}
		catch (Exception e)
		{
			throw new AdminClientException(e);
		}
	}

	/** @return true if the machine's app server runs */
	public boolean isAppServerStartedOnMachine() throws AdminClientException
	{
		return post("local/appServerStatus", null).getBoolean("started");
	}

	/** Asks the machine to put the libraries of the site's relational datastore type in place. */
	public void registerRelationalDatastoreTypeLocal(String typeId) throws AdminClientException
	{
		post("data/relationalDatastoreTypes/" + typeId + "/registerLocal", null);
	}

	/** Asks the machine to set aside the libraries of the relational datastore type. */
	public void unregisterRelationalDatastoreTypeLocal(String typeId) throws AdminClientException
	{
		post("data/relationalDatastoreTypes/" + typeId + "/unregisterLocal", null);
	}

	/** @return the names of the site's folders, the root folder aside */
	public String[] getFolderNames() throws AdminException
	{
		List<String> names = new ArrayList<String>();
		for (Folder folder : SiteManager.getInstance().getServiceManager().getAllFolders())
			if (!Folder.ROOT.equals(folder.getName()))
				names.add(folder.getName());
		return names.toArray(new String[0]);
	}

	/**
	 * @param username the user asking, or null; the site keeps no permissions on folders: each user gets them all
	 * @return the names of the site's folders, the root folder aside
	 */
	public String[] getFolderNames(String username, List<String> roles) throws AdminException
	{
		return getFolderNames();
	}

	/**
	 * @param folderName the folder, "" for the root folder
	 * @param username the user asking, or null; the site keeps no permissions on services: each user gets them all
	 */
	public Service[] getServices(String folderName, String username, List<String> roles) throws AdminException
	{
		return SiteManager.getInstance().getServiceManager().getAllServices(folderName.isEmpty() ? Folder.ROOT : folderName);
	}

	/** @return the services of the folder ("" for the root folder) that the portal's users may use with the privilege */
	public Service[] getServicesInFederatedMode(String folderName, Privilege privilege, Map<String, String> env) throws AdminException
	{
		return getServices(folderName, null, null);
	}

	/** @return the service, or null if the site has none of that name and type */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException
	{
		return SiteManager.getInstance().getServiceManager().getService(folderName, serviceName, serviceType);
	}

	public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException
	{
		return SiteManager.getInstance().getSystemManager().getAllDirectories(type);
	}

	/** @return true if the site's services ask for a token: its security is enabled */
	public boolean isTokenRequired() throws AdminException
	{
		SecurityConfig config = SiteManager.getInstance().getConfigStore().getSecurityConfig();
		return config != null && config.isSecurityEnabled();
	}

	/** @return the URL of the token service, under the server's URL */
	public String getTokenServiceURL()
	{
		return TOKEN_SERVICE_URL;
	}

	/** @return the format of the catalog's messages the site names in its system properties, or null */
	public String getMessageFormat() throws AdminException
	{
		return systemProperty(MESSAGE_FORMAT);
	}

	/** @return the version of the catalog's messages the site names in its system properties, or null */
	public String getMessageVersion() throws AdminException
	{
		return systemProperty(MESSAGE_VERSION);
	}

	private static String systemProperty(String name) throws AdminException
	{
		SystemProperties props = SiteManager.getInstance().getSystemManager().getProperties();
		return props == null ? null : props.optString(name, null);
	}
}
