package com.esri.arcgis.discovery.admin.system;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The licence of the site: from the site's opening, a LicenseCheckTask checks on a schedule that the site holds a
 * licence in its config store.
 */
public class LicenseManager implements ResourceManager
{
	/** How often the licence is checked, in minutes */
	private static final long CHECK_INTERVAL_MINUTES = 60;

	private static final LicenseManager instance = new LicenseManager();

	Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	private ConfigStore configStore = null;
	private ScheduledExecutorService scheduler = null;

	public static LicenseManager getInstance()
	{
		return instance;
	}

	public synchronized void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException
	{
		this.configStore = configStore;
		if (scheduler == null)
		{
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "LicenseCheckTask");
				t.setDaemon(true);
				return t;
			});
			scheduler.scheduleAtFixedRate(new LicenseCheckTask(this), 0, CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
		}
	}

	public void refresh(ConfigStore configStore) throws AdminException
	{
		this.configStore = configStore;
	}

	public synchronized void cleanup() throws AdminException
	{
		if (scheduler != null)
			scheduler.shutdownNow();
		scheduler = null;
	}

	public ConfigStore getConfigStore()
	{
		return configStore;
	}

	/** @throws AdminException when the site holds no licence */
	public void checkLicense() throws AdminException
	{
		if (configStore.getLicense() == null)
			throw new AdminException("The site holds no licence");
	}
}
