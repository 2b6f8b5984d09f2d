package com.esri.arcgis.discovery.admin;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.SecurityManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ads.RelationalDatastoreTypeResourceManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.admin.site.SiteMode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The site this machine belongs to. It creates the site in a configuration store, or opens the site its
 * connection file names, and hands out the managers of the site's resources.
 */
public class SiteManager
{
	public static boolean flowFlag;
	public static boolean toggleFlag;
	public static boolean flowToggle;
	public static boolean toggleStopFlag;
	public static boolean loopBreakFlag;
	public static boolean G;

	/** The longest time, in milliseconds, that a site-wide operation waits for the site's workflow lock */
	public static final long _maxLockWaitTime = 60 * 1000 * Long.parseLong(AdminProperties.get(AdminProperties.MAX_LOCK_WAIT_TIME_MINS));
	/** The server directories a new site gets, under the folder directories of the server's folder */
	private static final String[] DEFAULT_DIRECTORIES = { "arcgiscache", "arcgisindex", "arcgisjobs", "arcgisoutput", "arcgissystem", "arcgiskml" };
	private static final ServerDirectoryType[] DEFAULT_DIRECTORY_TYPES = { ServerDirectoryType.CACHE, ServerDirectoryType.INDEX,
			ServerDirectoryType.JOBS, ServerDirectoryType.OUTPUT, ServerDirectoryType.JOBREGISTRY, ServerDirectoryType.KML };

	/** The property of the admin token manager's settings that holds its key */
	private static final String TOKEN_SHARED_KEY = "sharedKey";

	private static SiteManager instance = null;

	final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	private ConfigStore configStore = null;
	private final ServerMachineManager serverMachineManager = new ServerMachineManager();
	private final ServiceManager serviceManager = new ServiceManager();
	private final SystemManager systemManager = new SystemManager();
	private final DataspaceManager dataspaceManager = new DataspaceManager();
	private final UploadsManager uploadsManager = new UploadsManager();
	/**
	 * The managers the site initializes, in this order, when it opens, refreshes when it reinitializes and cleans
	 * up when it closes. The other managers of the site join this list.
	 */
	private final List<ResourceManager> resourceManagers = new ArrayList<ResourceManager>(
			Arrays.asList(serverMachineManager, serviceManager, systemManager, AsyncJobsManager.getInstance()));
	{
		resourceManagers.add(MetricManager.getInstance());
		resourceManagers.add(dataspaceManager);
		resourceManagers.add(ClusterManager.getInstance());
	}
	{
		resourceManagers.add(uploadsManager);
		resourceManagers.add(RelationalDatastoreTypeResourceManager.getInstance());
	}
	private TokenManager adminTokenManager = null;
	private final SecurityManager securityManager = new SecurityManager();
	/** The site's RSA key pair, with whose public key clients encrypt what they send */
	private KeyPair keyPair = null;

	private SiteManager()
	{
		resourceManagers.add(PlatformServicesManager.getInstance());
		resourceManagers.add(LicenseManager.getInstance());
	}

	public static synchronized SiteManager getInstance()
	{
		if (instance == null)
			instance = new SiteManager();
		return instance;
	}

	/** @return true if this machine has a connection to a site's configuration store */
	public boolean isSiteConfigured()
	{
		return ConfigStoreFactory.isConnected();
	}

	/** @return true while the site is open */
	public synchronized boolean isSiteReady()
	{
		return configStore != null;
	}

	/**
	 * Creates a new site in the configuration store, with its default server directories, registers this machine
	 * with it, writes this machine's connection file and opens the site; then creates the default cluster with this
	 * machine and deploys the bundled services of the auto-deploy folder to it.
	 *
	 * @param primaryAdmin the primary site administrator, or null for a site without one
	 * @param adminURL the URL of this machine's administrator
	 */
	public void createSite(ConfigStoreConnection storeConn, User primaryAdmin, String adminURL) throws AdminException
	{
		try
		{
			ServerMachineConfig machine = createSiteInStore(storeConn, primaryAdmin, adminURL);
			// outside the site's lock: the cluster's machines start in threads of their own, which ask for the site
			Cluster cluster = new Cluster(new ClusterInfo(AdminProperties.get(AdminProperties.DEFAULT_CLUSTER_NAME)));
			cluster.addMachine(machine.getMachineName());
			getClusterManager().createCluster(cluster);
			getClusterManager().autodeployServicesToDefaultCluster();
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

	private synchronized ServerMachineConfig createSiteInStore(ConfigStoreConnection storeConn, User primaryAdmin, String adminURL) throws Exception
	{
		ConfigStoreFactory.validateWithoutSiteStamp(storeConn);
		ConfigStore store = ConfigStoreFactory.getConfigStore(storeConn, false);
		store.createSite(storeConn);
		if (primaryAdmin != null)
			store.putSuperUser(primaryAdmin);
		ServerMachineConfig machine = ServerMachineConfigurator.getServerMachineConfig();
		if (machine == null)
		{
			machine = new ServerMachineConfig(IPUtil.getFQLocalHost());
			ServerMachineConfigurator.configure(machine, null);
		}
		store.putServerMachine(new ServerMachine(machine.getMachineName(), adminURL, machine));
		for (int i = 0; i < DEFAULT_DIRECTORIES.length; i++)
		{
			File dir = new File(PathFinder.getArcGISHomeDir() + File.separator + "directories", DEFAULT_DIRECTORIES[i]);
			dir.mkdirs();
			store.putServerDir(new ServerDirectory(DEFAULT_DIRECTORIES[i], dir.getPath(), DEFAULT_DIRECTORY_TYPES[i]));
		}
		ConfigStoreFactory.writeConfigStoreConnection(storeConn);
		openSite();
		return machine;
	}

	/** Opens the site that this machine's connection file names, and initializes its managers. */
	public synchronized void openSite() throws AdminException
	{
		ConfigStore store = connect();
		for (ResourceManager manager : resourceManagers)
			manager.initialize(store, this);
		KmlContentManager.getInstance().initialize(store);
		configStore = store;
	}

	/** Opens the site's configuration store again and refreshes the managers with it. */
	public synchronized void reinitialize() throws AdminException
	{
		ConfigStore store = connect();
		for (ResourceManager manager : resourceManagers)
			manager.refresh(store);
		KmlContentManager.getInstance().initialize(store);
		configStore = store;
		adminTokenManager = null;
	}

	/** Closes the site. The managers' cleanup() is not called: it deletes what they keep in the site. */
	public synchronized void closeSite() throws AdminException
	{
		configStore = null;
		adminTokenManager = null;
	}

	/** Closes the site and deletes this machine's connection to it. */
	public synchronized void disconnectFromSite() throws AdminException
	{
		closeSite();
		try
		{
			ConfigStoreFactory.deleteConfigStoreConnection();
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	private static ConfigStore connect() throws AdminException
	{
		try
		{
			return ConfigStoreFactory.getConfigStore();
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

	public synchronized ConfigStore getConfigStore()
	{
		return configStore;
	}

	public ServerMachineManager getServerMachineManager()
	{
		return serverMachineManager;
	}

	public ServiceManager getServiceManager()
	{
		return serviceManager;
	}

	public SystemManager getSystemManager()
	{
		return systemManager;
	}

	public AsyncJobsManager getAsyncJobsManager()
	{
		return AsyncJobsManager.getInstance();
	}

	public ClusterManager getClusterManager()
	{
		return ClusterManager.getInstance();
	}

	public MetricManager getMetricManager()
	{
		return MetricManager.getInstance();
	}

	public DataspaceManager getDataspaceManager()
	{
		return dataspaceManager;
	}

	public UploadsManager getUploadsManager()
	{
		return uploadsManager;
	}

	public RelationalDatastoreTypeResourceManager getRelationalDatastoreTypeManager()
	{
		return RelationalDatastoreTypeResourceManager.getInstance();
	}

	/** @return the manager of the permissions on the site's resources, or null while the site is not open */
	public synchronized PermissionManager getPermissionManager()
	{
		return configStore == null ? null : new PermissionManager(configStore);
	}

	/** @return the manager of the admin tokens of the site, keyed with the site's key */
	public synchronized TokenManager getAdminTokenManager() throws AdminException
	{
		if (adminTokenManager == null)
		{
			Map<String, String> config = new HashMap<String, String>();
			config.put(TOKEN_SHARED_KEY, configStore.getSiteKey());
			TokenManager tokenManager = new AGSTokenManager();
			try
			{
				tokenManager.initialize(config, null, null);
			}
			catch (Exception e)
			{
				throw new AdminException(e);
			}
			adminTokenManager = tokenManager;
		}
		return adminTokenManager;
	}

	public SecurityManager getSecurityManager()
	{
		return securityManager;
	}

	/** @return the public exponent and the modulus of the site's public key, in hexadecimal */
	public String[] getPublicAndModulus()
	{
		RSAPublicKey key = (RSAPublicKey) getKeyPair().getPublic();
		return new String[] { key.getPublicExponent().toString(16), key.getModulus().toString(16) };
	}

	/** @return the text that a client encrypted, given in hexadecimal, with the site's public key */
	public String decryptString(String encrypted) throws AdminException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
			return new String(cipher.doFinal(HexFormat.of().parseHex(encrypted)), "UTF-8");
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	private synchronized KeyPair getKeyPair()
	{
		if (keyPair == null)
		{
			try
			{
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keyPair = generator.generateKeyPair();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		return keyPair;
	}

	public boolean isSiteReadOnly() throws AdminException
	{
		return getConfigStore().getSiteMode() == SiteMode.SITE_MODE.READ_ONLY;
	}

	/** @return true if the site is read-only and its machines copy its configuration locally */
	public boolean isSiteReadOnlyAndCopyLocal() throws AdminException
	{
		return isSiteReadOnly() && getConfigStore().isCopyConfigLocal();
	}

	/**
	 * @param copyConfigLocal whether the machines copy the configuration locally while the site is read-only
	 */
	public void writeSiteModeToConfigStore(SiteMode.SITE_MODE mode, boolean copyConfigLocal) throws AdminException
	{
		getConfigStore().putSiteMode(mode, copyConfigLocal);
	}
}
