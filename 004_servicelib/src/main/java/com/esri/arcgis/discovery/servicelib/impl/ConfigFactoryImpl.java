/*
 * Holds the settings a configuration factory is given for one service: its folder, name, type,
 * class id, server directories and environment. init stores all six, and shutdown later drops only
 * the directory list and environment map. The remote factory keeps its state in an instance of
 * this class.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ServerDirectory;

import java.util.List;
import java.util.Map;

/**
 * What the in-process and remote configuration factories share: the service type they are made for.
 */
public class ConfigFactoryImpl
{
	public static boolean singlePass;

	protected String folder = null;
	protected String serviceName = null;
	protected String serviceType = null;
	protected String clsid = null;
	protected List<ServerDirectory> dirs = null;
	protected Map<String, String> env = null;

	public void init(String folder, String serviceName, String serviceType, String clsid, List<ServerDirectory> dirs, Map<String, String> env)
	{
		this.folder = folder;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.clsid = clsid;
		this.dirs = dirs;
		this.env = env;
	}

	/**
	 * Only dirs and env are released; the folder, name, type and class id stay set until init is
	 * called again.
	 */
	public void shutdown()
	{
		dirs = null;
		env = null;
	}
}
