package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A server directory of the site: a folder on the server's machines with a name and a kind (jobs, output, KML ...).
 * Service properties name a server directory's folder by the placeholder ${name}.
 */
public class ServerDirectory
{
	private final String name;
	private final String directoryPath;
	private final ServerDirectoryType type;

	public ServerDirectory(String name, String directoryPath, ServerDirectoryType type)
	{
		this.name = name;
		this.directoryPath = directoryPath;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	/** @return the physical path of the folder */
	public String getDirectoryPath()
	{
		return directoryPath;
	}

	public ServerDirectoryType getType()
	{
		return type;
	}

	/** @return the path under which the server's web tier publishes the folder: /rest/directories/name */
	public String getVirtualPath()
	{
		return "/rest/directories/" + name;
	}

	/**
	 * @param props service properties
	 * @return a copy of the properties where the placeholders of the site's server directories are replaced by their
	 *         folders' physical paths
	 */
	public static JSONObject externalizeServerDirPaths(JSONObject props) throws AdminException
	{
		JSONObject external = new JSONObject(props.toString());
		ConfigStore store = SiteManager.getInstance().getConfigStore();
		if (store == null)
			return external;
		for (ServerDirectoryType type : ServerDirectoryType.values())
			for (ServerDirectory dir : store.getAllServerDirs(type))
				for (String key : props.keySet())
					if (external.get(key) instanceof String)
						external.put(key, external.getString(key).replace("${" + dir.getName() + "}", dir.getDirectoryPath()));
		return external;
	}
}
