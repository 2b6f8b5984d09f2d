package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Finds the server's folders. They all lie under one root, named by the system property
 * arcgis.server.home or else the environment variable ARCGIS_SERVER_HOME; without either it is the
 * folder arcgisserver in the user's home.
 */
public class PathFinder
{
	public static final String HOME_PROPERTY = "arcgis.server.home";
	public static final String HOME_VARIABLE = "ARCGIS_SERVER_HOME";

	/** @return the root of the server's folders */
	public static String getArcGISHomeDir()
	{
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null || home.isEmpty())
			home = System.getenv(HOME_VARIABLE);
		if (home == null || home.isEmpty())
			home = System.getProperty("user.home") + File.separator + "arcgisserver";
		return new File(home).getAbsolutePath();
	}

	/** @return the framework folder */
	public static String getFrameworkDir()
	{
		return getArcGISHomeDir() + File.separator + "framework";
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of configuration files
	 */
	public static String getEtcDir(boolean create)
	{
		return dir(getFrameworkDir() + File.separator + "etc", create);
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of runtime files
	 */
	public static String getRuntimeDir(boolean create)
	{
		return dir(getFrameworkDir() + File.separator + "runtime", create);
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of process id files
	 */
	public static String getPidsDir(boolean create)
	{
		return dir(getRuntimeDir(false) + File.separator + "pids", create);
	}

	/** @return the folder of log files */
	public static String getDefaultLogHomeDir()
	{
		return getArcGISHomeDir() + File.separator + "logs";
	}

	/** @return the folder of statistics files */
	public static String getDefaultStatsDir()
	{
		return getDefaultLogHomeDir() + File.separator + "statistics";
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of the site's configuration store, when it lies on this machine
	 */
	public static String getDefaultConfigStoreDir(boolean create)
	{
		return dir(getArcGISHomeDir() + File.separator + "config-store", create);
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of this machine's local copies of the site's files
	 */
	public static String getDefaultLocalRepositoryDir(boolean create)
	{
		return dir(getArcGISHomeDir() + File.separator + "local", create);
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder the web server is installed in
	 */
	public static String getWebServerHomeDir(boolean create)
	{
		return dir(getFrameworkDir() + File.separator + "runtime" + File.separator + "tomcat", create);
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of the libraries the server loads at run time
	 */
	public static String getArcGISLibDir(boolean create)
	{
		return dir(getFrameworkDir() + File.separator + "lib", create);
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of the bundled services that a new site deploys
	 */
	public static String getAutoDeployDir(boolean create)
	{
		return dir(getEtcDir(false) + File.separator + "autodeploy", create);
	}

	/** @return the folder of the XML schemas and WSDL templates of the server's SOAP endpoints */
	public static String getXmlSchemaDir()
	{
		return getArcGISHomeDir() + File.separator + "XmlSchema";
	}

	/**
	 * @param create whether to create the folder when it is missing
	 * @return the folder of the libraries of the relational datastore types registered with the site
	 */
	public static String getRelationalTypesDir(boolean create)
	{
		return dir(getArcGISLibDir(false) + File.separator + "relationaltypes", create);
	}

	/** @return the file that lists the libraries of unregistered relational datastore types, one a line */
	public static String getUnregisteredDriverFileName()
	{
		return getRelationalTypesDir(true) + File.separator + "unregistered.txt";
	}

	private static String dir(String path, boolean create)
	{
		if (create)
			new File(path).mkdirs();
		return path;
	}

	/** @return the framework's program that kills a process, given its process ID */
	public static String getPathToPkillExe()
	{
		return getFrameworkDir() + File.separator + "bin" + File.separator + (OSUtil.isWindows() ? "pkill.exe" : "pkill");
	}
}
