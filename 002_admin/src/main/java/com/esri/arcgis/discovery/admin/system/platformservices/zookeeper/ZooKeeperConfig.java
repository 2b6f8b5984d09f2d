package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryOneTime;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The configuration of this machine's ZooKeeper server: the static configuration file, the dynamic one naming the
 * servers of the ensemble (one line "server.ID=host:peerPort:electionPort:role;host:clientPort" each), and the
 * server's ID in the file myid of its data folder.
 */
public class ZooKeeperConfig
{
	private static final String SERVER = "server.";
	private static final String MYID = "myid";
	private static Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	private final Path configFile;
	private final Path dynamicConfigFile;
	private final Path dataDir;
	private final int clientPort;
	private final ZooKeeper zooKeeper;
	private CuratorFramework externalConnection;

	public ZooKeeperConfig(Path configFile, Path dynamicConfigFile, Path dataDir, int clientPort, ZooKeeper zooKeeper)
	{
		this.configFile = configFile;
		this.dynamicConfigFile = dynamicConfigFile;
		this.dataDir = dataDir;
		this.clientPort = clientPort;
		this.zooKeeper = zooKeeper;
	}

	/** Writes the configuration files of an ensemble of this machine alone. */
	public void createZooKeeperProperties() throws IOException
	{
		Files.createDirectories(dataDir);
		if (!Files.exists(dataDir.resolve(MYID)))
			writeMyid(1);
		String data = dataDir.toAbsolutePath().toString().replace('\\', '/');
		String dynamic = dynamicConfigFile.toAbsolutePath().toString().replace('\\', '/');
		Files.write(configFile, ("tickTime=2000\ninitLimit=10\nsyncLimit=5\ndataDir=" + data
				+ "\nreconfigEnabled=true\nstandaloneEnabled=false\nadmin.enableServer=false\ndynamicConfigFile=" + dynamic
				+ "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(dynamicConfigFile, (getMyConfigLine(true) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @param keepEnsemble true to keep the files as the server last left them, and rejoin the ensemble they name;
	 *            false to write them for an ensemble of this machine alone
	 */
	public void updateZooKeeperProperties(boolean keepEnsemble) throws IOException
	{
		if (!keepEnsemble)
			createZooKeeperProperties();
	}

	/** @param participant true for a voting member of the ensemble, false for an observer */
	public String getMyConfigLine(boolean participant) throws IOException
	{
		String host = getMyMachineName();
		return SERVER + getMyID() + "=" + host + ":" + zooKeeper.getPeerPort() + ":" + zooKeeper.getLeaderElectionPort()
				+ (participant ? ":participant;" : ":observer;") + host + ":" + clientPort;
	}

	/** @return this server's ID in the ensemble */
	public String getMyID() throws IOException
	{
		return new String(Files.readAllBytes(dataDir.resolve(MYID)), StandardCharsets.UTF_8).trim();
	}

	/** Takes the next server ID, when another server of the ensemble holds this one. */
	public void incrementMyid() throws IOException
	{
		writeMyid(Integer.parseInt(getMyID()) + 1);
	}

	private void writeMyid(int id) throws IOException
	{
		Files.write(dataDir.resolve(MYID), String.valueOf(id).getBytes(StandardCharsets.UTF_8));
	}

	public String getMyMachineName()
	{
		return IPUtil.getFQLocalHost();
	}

	public int getClientPort()
	{
		return clientPort;
	}

	public String getPassword()
	{
		return zooKeeper.getPassword();
	}

	/** @return the names of the site's machines, each of which runs a server of the ensemble */
	public String[] getMachineNames() throws AdminException
	{
		return SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet().toArray(new String[0]);
	}

	/** @return the machines that the lines "server.ID=host:..." of an ensemble's configuration name */
	public List<ZooKeeperMachineInfo> parseMachineInfos(String configData)
	{
		List<ZooKeeperMachineInfo> infos = new ArrayList<ZooKeeperMachineInfo>();
		for (String line : configData.split("\n"))
		{
			int eq = line.indexOf('=');
			if (line.startsWith(SERVER) && eq > 0)
				infos.add(new ZooKeeperMachineInfo(line.substring(eq + 1, line.indexOf(':', eq)), line.substring(SERVER.length(), eq)));
		}
		return infos;
	}

	/**
	 * @return a connected client of the servers of the other machines, through which this server joins their
	 *         ensemble; null when none of them answers
	 */
	public CuratorFramework getExternalConnectionForReconfig()
	{
		try
		{
			StringBuilder others = new StringBuilder();
			for (String machine : getMachineNames())
				if (!machine.equalsIgnoreCase(getMyMachineName()))
					others.append(others.length() > 0 ? "," : "").append(machine).append(':').append(clientPort);
			if (others.length() == 0)
				return null;
			CuratorFramework client = ZooKeeper.cfcFactory.newClient(others.toString(), 30000, 5000, new RetryOneTime(1000),
					getPassword());
			client.start();
			if (client.blockUntilConnected(5, TimeUnit.SECONDS))
				return externalConnection = client;
			client.close();
		}
		catch (Exception e)
		{
			log.debug(e);
		}
		return null;
	}

	/** The other servers are gone: this server starts again, as an ensemble of its own. */
	public void recoverEnsemble()
	{
		prepareReinitialize();
		reinitialize();
		completeReinitialize();
	}

	/** Stops this machine's server, before it joins the ensemble again. */
	public void prepareReinitialize()
	{
		try
		{
			zooKeeper.killZooKeeperProcess(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Writes the configuration files anew, for this machine alone. */
	public void reinitialize()
	{
		try
		{
			createZooKeeperProperties();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Starts this machine's server again; it joins the servers of the other machines that answer. */
	public void completeReinitialize()
	{
		try
		{
			zooKeeper.startZooKeeperServer(this);
		}
		catch (AdminException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Closes the client of the other machines' servers. */
	public void releaseResources()
	{
		IOUtils.closeQuietly(externalConnection);
		externalConnection = null;
	}

	/** Stops this machine's server: the platform service is stopping on the site. */
	public void shutdown() throws Exception
	{
		zooKeeper.killZooKeeperProcess(null);
	}
}
