package com.esri.arcgis.discovery.admin.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.Map;
import java.util.TreeMap;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.util.CallableUtil;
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

	/** @return the configuration of the machine, or null if the site has no machine of that name */
	public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException
	{
		return configStore.getServerMachineConfig(machineName);
	}

	/** @return true if the machine's administrator answers: this machine's, which runs in this process, always does */
	public boolean isAdminReachable(ServerMachine machine)
	{
		return IPUtil.isLocalHost(machine.getMachineName()) || HttpUtil.isURLAlive(machine.getAdminURL());
	}

	/**
	 * Starts the machine's app server, this machine's here, another's through its administrator.
	 *
	 * @param deployServices whether to deploy, once started, the started services of the machine's cluster
	 * @param viaCommandLineTool whether the command line tool asked for the start
	 */
	public void startServerMachine(String machineName, boolean deployServices, boolean viaCommandLineTool) throws AdminException
	{
		ServerMachine machine = configStore.getServerMachine(machineName);
		try
		{
			if (!IPUtil.isLocalHost(machineName))
			{
				new AdminClient(machine.getAdminURL(), AdminTokenUtil.generateAdminToken(configStore)).startMachineLocal(deployServices);
				return;
			}
			AppServer.getInstance().start(AdminProperties.get(AdminProperties.APPSERVER_USER), configStore.getSitePassword(),
					Long.parseLong(AdminProperties.get(AdminProperties.MAX_APPSERVER_START_TIME_MINS)));
			Cluster cluster = configStore.getClusterForMachine(machineName);
			if (!deployServices || cluster == null)
				return;
			List<FQServiceName> services = new ArrayList<FQServiceName>();
			for (Folder folder : configStore.getAllFolders())
				for (Service service : configStore.getAllServices(folder.getName()))
					if (service.getConfiguredState() == State.STARTED && cluster.getClusterInfo().getClusterName().equals(service.getClusterName()))
						services.add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
			SiteManager.getInstance().getServiceManager().deployServicesLocal(services, false);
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

	/**
	 * Stops the machine's app server, this machine's here, another's through its administrator.
	 *
	 * @param cleanServices whether to take the services off the app server first, as when the machine leaves its
	 *            cluster
	 */
	public void stopServerMachine(String machineName, boolean cleanServices) throws AdminException
	{
		ServerMachine machine = configStore.getServerMachine(machineName);
		try
		{
			if (!IPUtil.isLocalHost(machineName))
			{
				new AdminClient(machine.getAdminURL(), AdminTokenUtil.generateAdminToken(configStore)).stopMachineLocal(cleanServices);
				return;
			}
			String user = AdminProperties.get(AdminProperties.APPSERVER_USER);
			AppServer appServer = AppServer.getInstance();
			if (cleanServices)
				appServer.cleanAllServices(user, configStore.getSitePassword());
			appServer.stop(user, configStore.getSitePassword(), Long.parseLong(AdminProperties.get(AdminProperties.MAX_APPSERVER_STOP_TIME_MINS)));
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

	/** Starts the machines at once, each as startServerMachine does, waiting at most the timeout for them all. */
	public void startServerMachines(String[] machineNames, boolean deployServices, long timeout, TimeUnit unit,
			boolean viaCommandLineTool) throws AdminException
	{
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
		for (String machineName : machineNames)
			tasks.add(() -> {
				startServerMachine(machineName, deployServices, viaCommandLineTool);
				return null;
			});
		runAll(tasks, timeout, unit);
	}

	/** Stops the machines at once, each as stopServerMachine does, waiting at most the timeout for them all. */
	public void stopServerMachines(String[] machineNames, boolean cleanServices, long timeout, TimeUnit unit) throws AdminException
	{
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
		for (String machineName : machineNames)
			tasks.add(() -> {
				stopServerMachine(machineName, cleanServices);
				return null;
			});
		runAll(tasks, timeout, unit);
	}

	private static void runAll(List<Callable<Void>> tasks, long timeout, TimeUnit unit) throws AdminException
	{
		try
		{
			for (Future<Void> future : CallableUtil.execute(tasks, timeout, unit))
				future.get();
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}
}
