package com.esri.arcgis.discovery.admin.client;

import java.util.HashMap;
import java.util.Map;

import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The client of a machine's administrator: posts an operation, with an admin token, to a URL under the machine's
 * admin URL, and reads the JSON answer.
 */
public class AdminClient
{
	private static final String TOKEN = "token";

	private final String adminURL;
	private final String token;

	public AdminClient(String adminURL, String token)
	{
		this.adminURL = adminURL;
		this.token = token;
	}

	/** Asks the machine to bring its copy of the site's configuration up to date. */
	public void synchronizeWithSiteLocal() throws AdminClientException
	{
		post("local/synchronizeWithSite", null);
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
}
