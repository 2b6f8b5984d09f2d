package com.esri.arcgis.discovery.admin.system.handlers;

import java.util.HashMap;
import java.util.Map;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Tells the REST service handlers of the site's machines (under http://host:port/arcgis/rest) to reinitialize when
 * the site's clusters or services change, or to drop what they keep of a service. As with the SOAP cache, failures
 * are logged, not reported to the caller.
 */
public class RestConfigManager
{
	private static final String ADMIN_PATH = "/admin";
	private static final String REINITIALIZE_PATH = "/rest/reinitialize";
	private static final String CACHE_CLEAR_PATH = "/rest/admin/cache/clear";
	private static final String TOKEN = "token";

	public static void reinitializeRest()
	{
		postToEachMachine(REINITIALIZE_PATH, new HashMap<String, String>());
	}

	/**
	 * Asks the REST service handler of each machine of the site to drop what it keeps of the service, when a service
	 * it depends on changed.
	 */
	public static void clearRestCache(String folderName, String serviceName, String type)
	{
		Map<String, String> props = new HashMap<String, String>();
		props.put("folderName", folderName);
		props.put("serviceName", serviceName);
		props.put("type", type);
		postToEachMachine(CACHE_CLEAR_PATH, props);
	}

	private static void postToEachMachine(String restPath, Map<String, String> props)
	{
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
		try
		{
			ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
			props.put(TOKEN, AdminTokenUtil.generateAdminToken(machineManager.getConfigStore()));
			for (ServerMachine machine : machineManager.getAllServerMachines())
			{
				try
				{
					String adminURL = machine.getAdminURL();
					String url = adminURL.substring(0, adminURL.lastIndexOf(ADMIN_PATH)) + restPath;
					HttpUtil.postPropsToURL(url, new HashMap<String, String>(props), null, null);
				}
				catch (Exception e)
				{
					logger.debug(e);
				}
			}
		}
		catch (Exception e)
		{
			logger.debug(e);
		}
	}
}
