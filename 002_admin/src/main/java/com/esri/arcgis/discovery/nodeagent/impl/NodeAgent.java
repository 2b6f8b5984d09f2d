package com.esri.arcgis.discovery.nodeagent.impl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The node agent, the process that starts this machine of the site. It starts the log service, opens the site
 * (creating it in the configuration store of this machine's folder on the first start), and runs the plugins and
 * observers of its plugin settings: the observers' beforeStart, the plugins' start, each periodic plugin on its
 * interval, the observers' afterStart; on shutdown the observers' beforeStop, the plugins' stop, the observers'
 * afterStop.
 * <p>
 * Settings (system properties): arcgis.server.home, the folder of the server's files; arcgis.admin.url, the URL of
 * this machine's administrator, with which a new site registers it; arcgis.admin.username and arcgis.admin.password,
 * the name and password of a new site's primary administrator; arcgis.nodeagent.plugins, a plugin settings file
 * to use instead of the one shipped beside this class: a JSON object whose array "plugins" holds, in order, the
 * "class" of each plugin or observer and the "properties" its load() reads.
 */
public class NodeAgent
{
	public static final String ADMIN_URL_PROPERTY = "arcgis.admin.url";
	public static final String ADMIN_USERNAME_PROPERTY = "arcgis.admin.username";
	public static final String ADMIN_PASSWORD_PROPERTY = "arcgis.admin.password";
	public static final String PLUGINS_PROPERTY = "arcgis.nodeagent.plugins";
	public static final String PLUGINS_FILE = "nodeagent-plugins.json";
	public static final String LOG_CONFIG_FILE = "logconfig.json";
	/** The folder, beside this class, of the bundled files the start lays out */
	private static final String BUNDLED_DIR = "bundled/";

	private final JMXServerController jmxServer = new JMXServerController();
	private final List<NodeAgentObserver> observers = new ArrayList<NodeAgentObserver>();
	private final List<NodeAgentPlugin> plugins = new ArrayList<NodeAgentPlugin>();
	private ScheduledExecutorService scheduler = null;
	private Logger logger = null;
	private boolean running = false;

	public static void main(String[] args) throws Exception
	{
		NodeAgent agent = new NodeAgent();
		// The hook may call stop after an explicit stop; the running flag in stop makes the second
		// call return at once.
		Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
		agent.start();
	}

	/** Starts the log service, opens the site and starts the plugins. */
	public synchronized void start() throws Exception
	{
		String etcDir = PathFinder.getEtcDir(true);
		jmxServer.start(etcDir, LogServiceType.SERVER);
		jmxServer.createLogService(null, etcDir + File.separator + LOG_CONFIG_FILE, PathFinder.getDefaultLogHomeDir(),
				PathFinder.getDefaultStatsDir(), LogServiceType.SERVER);
		// Set before the site opens and the plugins load, so a start that throws or is stopped by
		// an observer still has stop tear down the log service.
		running = true;
		logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), etcDir, PathFinder.getDefaultStatsDir());
		StartupLogger.sysout("Started the log service of " + IPUtil.getFQLocalHost() + " in " + etcDir);

		layOutBundledFiles();
		openSite();
		loadPlugins();

		// An observer returning false ends the start before any plugin starts and with no
		// scheduler; stop still calls every observer and every plugin's stop.
		for (NodeAgentObserver observer : observers)
			if (!observer.beforeStart())
			{
				StartupLogger.sysout(observer.getName() + " stopped the start");
				return;
			}
		// A plugin whose start throws is logged and skipped; the rest still start, and it is still
		// scheduled below if periodic.
		for (NodeAgentPlugin plugin : plugins)
		{
			try
			{
				plugin.start();
				StartupLogger.sysout("Started " + plugin.getName());
			}
			catch (Exception e)
			{
				StartupLogger.error("Failed to start " + plugin.getName(), e);
			}
		}
		// One thread per plugin, so a slow periodic task never delays another; with no plugins the
		// pool has no core threads.
		scheduler = Executors.newScheduledThreadPool(plugins.size());
		for (NodeAgentPlugin plugin : plugins)
			if (plugin.isPeriodicTask())
			{
				NodeAgentPeriodicTask task = (NodeAgentPeriodicTask) plugin;
				// A run that throws would cancel every later run of a fixed-delay task, so runtime
				// exceptions are swallowed; an Error still ends the task.
				scheduler.scheduleWithFixedDelay(() -> {
					try
					{
						task.run();
					}
					catch (RuntimeException e)
					{
						logger.debug(e);
					}
				}, 0, plugin.getPeriodicInterval(), TimeUnit.MINUTES);
				StartupLogger.sysout("Runs " + plugin.getName() + " every " + plugin.getPeriodicInterval() + " minutes");
			}
		for (NodeAgentObserver observer : observers)
			observer.afterStart();
		StartupLogger.sysout("The node agent started");
	}

	/**
	 * Lays out, where the server reads them, the bundled files that are not there yet: the services a new site
	 * deploys, in the auto-deploy folder, their types, in the etc folder, and the catalog's WSDL, in the XML schema
	 * folder; and the folder of the engine's libraries.
	 */
	private static void layOutBundledFiles() throws Exception
	{
		String[][] files = { { "autodeploy/services.xml", PathFinder.getAutoDeployDir(false) + File.separator + "services.xml" },
				{ "types/ArcObjects11.xml", PathFinder.getEtcDir(false) + File.separator + "types" + File.separator + "ArcObjects11.xml" },
				{ "XmlSchema/Catalog.wsdl", PathFinder.getXmlSchemaDir() + File.separator + "Catalog.wsdl" } };
		for (String[] file : files)
		{
			// An existing file is left alone, so edits made to it survive restarts.
			File target = new File(file[1]);
			if (target.exists())
				continue;
			target.getParentFile().mkdirs();
			try (InputStream in = NodeAgent.class.getResourceAsStream(BUNDLED_DIR + file[0]))
			{
				Files.copy(in, target.toPath());
			}
		}
		// Called for the folder it lays out; the returned path is not used.
		PathFinder.getArcGISLibDir(true);
	}

	private void openSite() throws Exception
	{
		SiteManager site = SiteManager.getInstance();
		if (site.isSiteConfigured())
		{
			site.openSite();
			StartupLogger.sysout("Opened the site in " + ConfigStoreFactory.getConfigStoreConnection().getConnectionString());
			// this machine's app server, with the started services of its cluster
			site.getServerMachineManager().startServerMachine(IPUtil.getFQLocalHost(), true, false);
		}
		else
		{
			// Without the property, this machine's fully qualified host name on port 6080.
			String adminURL = System.getProperty(ADMIN_URL_PROPERTY, "http://" + IPUtil.getFQLocalHost() + ":6080/arcgis/admin");
			String username = System.getProperty(ADMIN_USERNAME_PROPERTY), password = System.getProperty(ADMIN_PASSWORD_PROPERTY);
			// Only when both name and password are set; if either is missing the site is created
			// without a primary administrator.
			User primaryAdmin = username == null || password == null ? null : new User(username, password);
			site.createSite(ConfigStoreFactory.getDefaultConnection(true), primaryAdmin, adminURL);
			StartupLogger.sysout("Created a new site in " + ConfigStoreFactory.getConfigStoreConnection().getConnectionString()
					+ ", with this machine's administrator at " + adminURL
					+ (primaryAdmin == null ? ", without a primary administrator" : ", its primary administrator " + username));
		}
	}

	private void loadPlugins() throws Exception
	{
		String settingsFile = System.getProperty(PLUGINS_PROPERTY);
		String text;
		// The property's file takes precedence; otherwise the resource is resolved beside this
		// class, in its package.
		if (settingsFile != null)
			text = FileUtil.readFileAsString(settingsFile);
		else
			try (InputStream in = NodeAgent.class.getResourceAsStream(PLUGINS_FILE))
			{
				text = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		NodeAgentContext context = new NodeAgentContext(logger);
		JSONArray entries = new JSONObject(text).getJSONArray("plugins");
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject entry = entries.getJSONObject(i);
			// Each class needs a no-argument constructor reachable by reflection here; a class
			// that cannot be found or built ends the start.
			Object plugin = Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
			Map<String, String> properties = JSONUtil.toMap(entry.optJSONObject("properties"));
			// An object that is an observer is loaded only as an observer; anything else is cast
			// to a plugin, and a class of neither type fails the cast and ends the start.
			if (plugin instanceof NodeAgentObserver)
			{
				((NodeAgentObserver) plugin).load(properties, context);
				observers.add((NodeAgentObserver) plugin);
			}
			else
			{
				((NodeAgentPlugin) plugin).load(properties, context);
				plugins.add((NodeAgentPlugin) plugin);
			}
			StartupLogger.sysout("Loaded " + entry.getString("class"));
		}
	}

	/** Stops the plugins, this machine's app server, closes the site and stops the log service. */
	public synchronized void stop()
	{
		// Makes stop run once, whether from the hook or a caller.
		if (!running)
			return;
		running = false;
		try
		{
			for (NodeAgentObserver observer : observers)
				observer.beforeStop();
			for (NodeAgentPlugin plugin : plugins)
			{
				try
				{
					plugin.stop();
				}
				catch (Exception e)
				{
					StartupLogger.error("Failed to stop " + plugin.getName(), e);
				}
			}
			// Null when the start ended before scheduling; shutdownNow interrupts tasks still
			// running, after their plugins were stopped.
			if (scheduler != null)
				scheduler.shutdownNow();
			for (NodeAgentObserver observer : observers)
				observer.afterStop();
			// The machine is stopped only on a ready site, but the site is always closed.
			if (SiteManager.getInstance().isSiteReady())
				SiteManager.getInstance().getServerMachineManager().stopServerMachine(IPUtil.getFQLocalHost(), false);
			SiteManager.getInstance().closeSite();
			StartupLogger.sysout("The node agent stopped");
			// The log service is torn down last, after the site closes.
			jmxServer.destroyLogService(PathFinder.getEtcDir(false));
			jmxServer.stop();
		}
		catch (Exception e)
		{
			// Any failure above abandons the rest of the stop, including the log service teardown.
			StartupLogger.error("Failed to stop the node agent", e);
		}
	}
}
