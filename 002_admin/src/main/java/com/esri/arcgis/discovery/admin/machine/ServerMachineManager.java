package com.esri.arcgis.discovery.admin.machine;

import java.util.regex.Pattern;
import java.util.Map;
import java.util.TreeMap;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Manages the machines registered with the site.
 */
public class ServerMachineManager implements ResourceManager
{
	private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	private ConfigStore configStore = null;

	public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException
	{
		this.configStore = configStore;
	}

	public void refresh(ConfigStore configStore) throws AdminException
	{
		this.configStore = configStore;
	}

	public void cleanup() throws AdminException
	{
	}

	public ConfigStore getConfigStore()
	{
		return configStore;
	}

	/** @return the machine, or null if the site has no machine of that name */
	public ServerMachine getServerMachine(String machineName) throws AdminException
	{
		return configStore.getServerMachine(machineName);
	}

	/** @return the machines registered with the site */
	public ServerMachine[] getAllServerMachines() throws AdminException
	{
		return configStore.getAllServerMachines();
	}

	/**
	 * Marks whether the machine must synchronize its configuration with the site.
	 *
	 * @param requester the component that sets the mark
	 */
	public synchronized void setSynchronizeFlag(boolean synchronize, String machineName, String requester) throws AdminException
	{
		ServerMachine machine = configStore.getServerMachine(machineName);
		machine.setSynchronize(synchronize);
		configStore.putServerMachine(machine);
		logger.debug(requester + ": synchronize " + machineName + " = " + synchronize);
	}

	/**
	 * Renames a machine of the site, and the host of its admin URL. When the machine is this one, its machine
	 * configuration file is written under the new name.
	 */
	public synchronized void renameServerMachine(String oldMachineName, String newMachineName) throws AdminException
	{
		ServerMachine machine = configStore.getServerMachine(oldMachineName);
		String adminURL = machine.getAdminURL().replaceFirst("(?i)//" + Pattern.quote(oldMachineName), "//" + newMachineName);
		ServerMachine renamed = new ServerMachine(newMachineName, adminURL, machine);
		renamed.setSynchronize(machine.shouldSynchronize());
		configStore.putServerMachine(renamed);
		configStore.deleteServerMachine(oldMachineName);
		try
		{
			if (IPUtil.isLocalHost(newMachineName))
				ServerMachineConfigurator.writeMachineConfig(renamed);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	/** @return the machine's configured state, and its state now: started if its administrator answers */
	public Status getServerMachineStatus(String machineName) throws AdminException
	{
		Status status = new Status();
		status.setConfiguredState(State.STARTED);
		status.setRealTimeState(HttpUtil.isURLAlive(configStore.getServerMachine(machineName).getAdminURL()) ? State.STARTED
				: State.STOPPED);
		return status;
	}

	/** Deletes this machine's local copy of the site's configuration. */
	public void removeLocalCachedConfigurations() throws Exception
	{
		FileUtil.deleteDir(ConfigStoreFactory.getConfigStoreConnection().getLocalConfigStorePath());
	}

	/** @return the machines that take part in the site, by name */
	public Map<String, ServerMachine> getAvailableServerMachines() throws AdminException
	{
		Map<String, ServerMachine> machines = new TreeMap<String, ServerMachine>();
		for (ServerMachine machine : getAllServerMachines())
			machines.put(machine.getMachineName(), machine);
		return machines;
	}
}
