package com.esri.arcgis.discovery.admin.client;

import java.util.HashMap;
import java.util.Map;

import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.StatConfig;

/**
 * The client of a machine's administrator: posts an operation, with an admin token, to a URL under the machine's
 * admin URL, and reads the JSON answer.
 */
public class AdminClient
{
	private static final String TOKEN = "token";
	private static final String STAT_CONFIG = "statConfig";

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
