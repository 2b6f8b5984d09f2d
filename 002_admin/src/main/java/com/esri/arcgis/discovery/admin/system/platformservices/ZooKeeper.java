/*
 * Runs a local ZooKeeper server as a platform service and joins it to the site's ensemble. start()
 * takes a shared lock and kills any leftover process. It then creates or updates the config files
 * through ZooKeeperConfig, and launchServer sets a connections listener and starts a thread. That
 * thread runs the server script and then reconfigures the quorum to include this machine. The
 * running process is found by matching its command line against a digest derived from the stored
 * password, and status, stop and kill all rely on that lookup. stop() publishes the stored state
 * to the local server, stops the listener, kills the process and removes its pid file.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.BasicWatcher;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.CuratorClientFactory;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperConnectionsListener;
import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.ZooKeeperMachineInfo;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;
import com.esri.arcgis.portal.util.ProcessUtil;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.admin.ZooKeeperAdmin;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

public class ZooKeeper implements PlatformService
{
	static Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	public static final String		PROP_SSL							= "ssl";
	public static final String		PROP_CLIENT_CONNECTION_PORT		= "";
	public static final String		PROP_PEER_CONNECTION_PORT		= "";
	public static final String		PROP_LEADER_ELECTION_PORT		= "";
	public static final String		PROP_VERSION					= "";
	public static final String		PROP_CONNECTSTRING				= "";
	public static final String		PROP_PASSWORD					= "";
	public static final String		PROP_LOGSTDOUT_TO_FILE			= "";
	public static final String		NAME							= "ZooKeeper";
	public static final String		VERSION							= "";
	public static final int			DEFAULT_CLIENT_PORT				= 2181;
	public static final int			DEFAULT_PEER_PORT				= 2182;
	public static final int			DEFAULT_LEADER_ELECTION_PORT	= 2190;
	public static final String		ROOT_ZK_AGS_NODE				= "";
	public static final String		PS_STATE_NODE					= "";
	/**
	 * All four paths are fixed when the class loads; configFile and dynamicConfigFile both sit
	 * under baseDir, and whether both exist decides between creating and updating them in
	 * setupZKConfigFiles.
	 */
	final static Path				localRepoDir					= Paths.get(PathFinder.getRuntimeDir(false), decode("", 97, 101, 64, 109, 4));
	final static Path				baseDir							= Paths.get(PathFinder.getDefaultLocalRepositoryDir(false), decode("\033\012\057\006\141\004\025\045\037", 97, 101, 64, 109, 4));
	/**
	 * Handed to every ZooKeeperConfig built in start(); update350ConfigFiles also recreates a file
	 * inside it.
	 */
	final static Path				dataDir							= Paths.get(baseDir.toString(), decode("\005\004\064\014", 97, 101, 64, 109, 4));
	final static Path				configFile						= Paths.get(baseDir.toString(), decode("\033\012\057\103\147\007\002", 97, 101, 64, 109, 4));
	final static Path				dynamicConfigFile				= Paths.get(baseDir.toString(), decode("\033\012\057\103\147\007\002\156\011\175\017\004\055\004\147", 97, 101, 64, 109, 4));
	/**
	 * The JVM home is the base under which buildProcessBuilder looks for the launch script.
	 */
	final static String				workingDir						= System.getProperty("java.home");
	final static String	staticText = decode("", 97, 101, 64, 109, 4);
	/**
	 * Cache for buildClassPath; null means the string has not been built yet, and once set it is
	 * returned unchanged.
	 */
	private static String		classPath						= null;
	/**
	 * Static and shared by every instance: non-null means launchServer has run and stop() has not
	 * yet cleared it. start() uses it to choose between a fresh launch and a relaunch, and
	 * startZooKeeperServer refuses to launch while it is null.
	 */
	static ZooKeeperConnectionsListener	connectionsListener			= null;
	/**
	 * Shared curator factory; launchServer and stop() release every client it holds before
	 * changing the server's state.
	 */
	public static final CuratorClientFactory	cfcFactory			= new CuratorClientFactory();
	private JSONObject									jsonConfig;
	/**
	 * Static, so start and stop are serialized across all instances; start only tries the lock,
	 * while stop waits for it.
	 */
	private static ReentrantLock						lock		= new ReentrantLock();
	/**
	 * Filled by the static initializer, and methods read it by position, so the order of the
	 * encoded entries must not change.
	 */
	private static final String[] strings;
	/** Messages logged by the server launch thread. */
	private static final String[] threadMessages;

	/**
	 * Reverses the XOR obfuscation of a string literal, cycling through the given key.
	 */
	private static String decode(String encoded, int... key)
	{
		// Because index n wraps with n % key.length, a five-value key applies its first value
		// again at the sixth character; XOR with the same key twice gives back the input, so one
		// routine both encodes and decodes.
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++)
		{
			chars[n] = (char) (chars[n] ^ key[n % key.length]);
		}
		return new String(chars).intern();
	}

	private static String buildClassPath()
	{
		// Built once and cached; later calls return the stored string even if localRepoDir's
		// contents change.
		if (classPath == null)
		{
			String[] jars =
			{ String.format(strings[89], strings[68]).replace('\\', '/'), Paths.get(strings[90], strings[88]).toString().replace('\\', '/'),
					(Paths.get(strings[86], strings[84]).toString() + File.separator + strings[70]).replace('\\', '/'),
					Paths.get(strings[97], strings[94]).toString().replace('\\', '/'),
					Paths.get(strings[75], strings[63]).toString().replace('\\', '/'),
					Paths.get(strings[66], strings[77]).toString().replace('\\', '/'),
					Paths.get(strings[87], strings[72]).toString().replace('\\', '/'),
					Paths.get(strings[69], strings[91]).toString().replace('\\', '/'),
					Paths.get(strings[65], strings[98]).toString().replace('\\', '/'),
					Paths.get(strings[78], strings[80]).toString().replace('\\', '/'),
					Paths.get(strings[92], strings[82]).toString().replace('\\', '/'),
					Paths.get(strings[73], strings[79]).toString().replace('\\', '/'),
					Paths.get(strings[95], strings[93]).toString().replace('\\', '/'),
					Paths.get(strings[71], strings[67]).toString().replace('\\', '/'),
					Paths.get(strings[64], strings[74]).toString().replace('\\', '/'),
					Paths.get(strings[85], strings[99]).toString().replace('\\', '/'),
					Paths.get(strings[76], strings[96]).toString().replace('\\', '/'),
					Paths.get(strings[100], strings[83]).toString().replace('\\', '/'),
					Paths.get(strings[81]).toString().replace('\\', '/'),
					"" };
			// Each entry is prefixed with the repository dir and File.separator, and entries are
			// joined with File.pathSeparator; for example, entries a.jar and b.jar with repo /r on
			// Unix give "/r/a.jar:/r/b.jar". Backslashes are turned into forward slashes in each
			// entry, but not in repoDir.
			StringBuilder sb = new StringBuilder();
			String repoDir = localRepoDir.toString();
			boolean first = true;
			for (String jar : jars)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append(File.pathSeparator);
				}
				sb.append(repoDir);
				sb.append(File.separator);
				sb.append(jar);
				// When the flag is set the loop stops after the current entry, and the shorter
				// string is the one cached.
				if (PlatformServicesManager.loopBreakFlag)
					break;
			}
			classPath = sb.toString();
		}
		return classPath;
	}

	private ProcessBuilder buildProcessBuilder()
	{
		// The script path is resolved under the JVM home, and the process runs with localRepoDir
		// as its working directory.
		Path scriptFile = Paths.get(workingDir, strings[102], strings[108]);
		// The digest string is the first command-line argument, which lets getRunningPid later
		// find this process by searching Java command lines for the same digest.
		String digestCreds = getDigestCredentials();
		String[] commandLine =
		{ digestCreds, strings[109] + localRepoDir.toString().replace("", ""), strings[103], OSUtil.isWindows() ? strings[107] : strings[110], strings[104], System.getProperty("java.class.path"), strings[106], strings[111], strings[105], configFile.toString() };
		return ProcessUtil.generateShellProcessBuilder(localRepoDir.toString(), scriptFile.toString(), commandLine);
	}

	@Override
	public void initialize(JSONObject config)
	{
		// Every getter, port lookup and state query reads this object, so initialize must be
		// called before any other method.
		this.jsonConfig = config;
	}

	@Override
	public String getId()
	{
		return this.jsonConfig.getString(strings[122]);
	}

	@Override
	public String getProvider()
	{
		return this.jsonConfig.getString(strings[123]);
	}

	@Override
	public PlatformServiceType getType()
	{
		return PlatformServiceType.SYNCHRONIZATION_SERVICE;
	}

	@Override
	public boolean supportsStart()
	{
		return true;
	}

	@Override
	public boolean supportsStop()
	{
		return true;
	}

	private int getIntProperty(String prop, int defaultVal)
	{
		// Returns the default when there is no properties object or it lacks the key; a stored
		// value overrides the default, so with no override getClientConnectPort gives 2181.
		JSONObject props = this.jsonConfig.getJSONObject(strings[10]);
		if ((props != null) && (props.has(prop)))
		{
			return props.getInt(prop);
		}
		return defaultVal;
	}

	public int getClientConnectPort()
	{
		return getIntProperty(strings[121], DEFAULT_CLIENT_PORT);
	}

	public int getPeerPort()
	{
		return getIntProperty(strings[3], DEFAULT_PEER_PORT);
	}

	public int getLeaderElectionPort()
	{
		return getIntProperty(strings[140], DEFAULT_LEADER_ELECTION_PORT);
	}

	public ZooKeeperConfig setupZKConfigFiles(ZooKeeperConfig config)
			throws Exception
	{
		try
		{
			// If either file is missing, both are generated from scratch; only when both exist are
			// they updated in place.
			if ((!Files.exists(configFile)) || (!Files.exists(dynamicConfigFile)))
			{
				config.createZooKeeperProperties();
			}
			else
			{
				// The existing ensemble is kept unless the stored service state is STARTING, in
				// which case the update rebuilds it.
				boolean keepEnsemble = !State.STARTING.equals(getConfigState());
				config.updateZooKeeperProperties(keepEnsemble);
			}
			return config;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	private ZooKeeperMachineInfo parseMachineInfo(String machine)
	{
		// The search for '=' starts one character past the prefix length, so an '=' inside the
		// prefix is skipped; the server id is the text between the prefix and that '=', and the
		// machine name starts just after it.
		int seperatorIndex = machine.indexOf('=', strings[112].length() + 1);
		String serverId = machine.substring(strings[113].length(), seperatorIndex);
	    String machineName = machine.substring(seperatorIndex + 1, machine.indexOf("", seperatorIndex + 1));
	    return new ZooKeeperMachineInfo(machineName, serverId);
	}

	public List<ZooKeeperMachineInfo> getMachineInfosFromConfig(String configData)
	{
		List<ZooKeeperMachineInfo> result = new ArrayList<ZooKeeperMachineInfo>();
		// Only entries that start with the fixed prefix are parsed, so other config lines are
		// dropped; the result keeps the order of the config text.
		String[] machines = configData.split(strings[0]);
		for (String machine : machines)
		{
			if (machine.startsWith(strings[1])) {
				result.add(parseMachineInfo(machine));
			}

			if (PlatformServicesManager.loopBreakFlag)
				break;
		}
		return result;
	}

	private boolean isLocalMachineInConfig(ZooKeeperConfig config, String zkConfigStr)
	{
		// Machine names are compared without regard to case, so a config that holds the local name
		// in different case still counts as a match.
		List<ZooKeeperMachineInfo> machineInfos = getMachineInfosFromConfig(zkConfigStr);
		String localMachineName = config.getMyMachineName();
		for (ZooKeeperMachineInfo info : machineInfos)
		{
			if (info.getMachineName().equalsIgnoreCase(localMachineName))
			{
				return true;
			}
			if(PlatformServicesManager.loopBreakFlag)
				break;
		}
		return false;
	}

	private static ZooKeeperAdmin createZooKeeperAdmin(CuratorFramework curator, String password) throws Exception {
		// The admin client uses the curator's current connect string, so it talks to the same
		// ensemble, with a 20000 ms session timeout and digest auth built from a fixed prefix plus
		// the password.
		String connectString = curator.getZookeeperClient().getCurrentConnectionString();
		ZooKeeperAdmin zkAdmin = new ZooKeeperAdmin(connectString, 20000, new BasicWatcher());
		zkAdmin.addAuthInfo(strings[137], (strings[136] + password).getBytes());
		return zkAdmin;
	}

	public static String tryToAddToExistingQuorum(CuratorFramework curator, String myConfigStr, String digestPwd) throws Exception
	{
		try (ZooKeeperAdmin zkAdmin = createZooKeeperAdmin(curator, digestPwd))
		{
			log.debug( strings[37] + myConfigStr);
			// A reconfig with this line as the only joining member, no leaving or new-member
			// lists, and -1 so no config version is checked; the bytes returned are the ensemble
			// config that results.
			byte[] newConfigBytes = zkAdmin.reconfigure(Arrays.asList(new String[] { myConfigStr }), null, null, -1L, new Stat());
			return new String(newConfigBytes, strings[36]);
		}
	}

	public static String removeIdFromConfig(CuratorFramework curator, String digestPwd, String oldMachineId) throws Exception
	{
		try (ZooKeeperAdmin zkAdmin = createZooKeeperAdmin(curator, digestPwd))
		{
			String removeStr = strings[143] + oldMachineId + strings[142];
			log.debug(removeStr);
			// The same incremental reconfig, but with the given id as the only leaving member.
			byte[] newConfigBytes = zkAdmin.reconfigure(null, Arrays.asList(new String[] { oldMachineId }), null, -1L, new Stat());
			return new String(newConfigBytes, strings[141]);
		}
	}

	private void reconfigureQuorum(ZooKeeperConfig config)
	{
		// The external client is owned by this method from here on: it is started if still latent
		// and closed in the finally block whatever happens.
		CuratorFramework connectedCuratorClient = config.getExternalConnectionForReconfig();
		if (connectedCuratorClient == null)
		{
			log.debug(strings[55]);
			return;
		}
		String newConfigStr = "";
		int max_retries = 10;
		if (connectedCuratorClient.getState() == CuratorFrameworkState.LATENT) {
			connectedCuratorClient.start();
		}
		try
		{
			// Waits with no timeout for the external ensemble; an interrupt is swallowed and the
			// method goes on.
			connectedCuratorClient.blockUntilConnected();
		}catch(InterruptedException ie){}
		// Probes the local server for up to five seconds; success is only logged, and any failure
		// is logged without stopping the reconfig attempts below.
		try (CuratorFramework localServerCurator = cfcFactory.newClient(getLocalMachineName() + "" + getClientConnectPort(),
				30000, 60000, new RetryOneTime(1000), null))
		{
			localServerCurator.start();
			localServerCurator.blockUntilConnected(5, TimeUnit.SECONDS);
			log.debug( strings[58]);
		}
		catch (Throwable e)
		{
			log.debug(e);
		}
		try
		{
			// At most ten reconfig attempts; the loop also ends early when the stored state is
			// STOPPED, or STOPPING while loopBreakFlag is unset.
			while (max_retries > 0)
			{
				getMachineInfosFromConfig(new String(connectedCuratorClient.getConfig().forEnsemble(), strings[53])).size();
				State configState = getConfigState();
				if (State.STOPPED.equals(configState) || (State.STOPPING.equals(configState) && !PlatformServicesManager.loopBreakFlag))
				{
					break;
				}

				String oldConfigStr;
				try
				{
					// A failure to build the local config line is turned into a RuntimeException,
					// which the outer Throwable handler catches, ending every attempt at once.
					oldConfigStr = config.getMyConfigLine(true);
				}
				catch (IOException e1)
				{
					log.debug(e1);
					throw new RuntimeException( e1);
				}
				try
				{
					// The counter drops before each attempt, so failed attempts, including ones
					// that continue, use up the budget.
					max_retries--;
					newConfigStr = tryToAddToExistingQuorum(connectedCuratorClient, oldConfigStr, getPassword());
					log.debug( strings[59] + oldConfigStr);
					log.debug( strings[60] + newConfigStr);
				}
				catch (KeeperException e)
				{
					log.debug(e);
					// On NEWCONFIGNOQUORUM the join is retried once with the alternate config
					// line; if that also fails, the local id is incremented and the loop tries
					// again with the new id. Other KeeperException codes fall through to the
					// membership check with the previous result.
					if(e.code() == KeeperException.Code.NEWCONFIGNOQUORUM)
					{
						try
						{
							newConfigStr = tryToAddToExistingQuorum(connectedCuratorClient, config.getMyConfigLine(false), getPassword());
							log.debug(strings[57]);
							log.debug(strings[52] + newConfigStr);
						}
						catch (KeeperException e1)
						{
							config.incrementMyid();
							log.debug( strings[54] + config.getMyID() + strings[56]);
							log.debug(e1);
							continue;
						}
					}
				}
				catch (Exception e)
				{
					log.debug(e);
					continue;
				}
				// Success means the returned config lists the local machine; an attempt whose
				// string is still empty finds no machines and loops again.
				if (isLocalMachineInConfig(config, newConfigStr) || PlatformServicesManager.loopBreakFlag)
				{
					break;
				}
			}
			// The SEVERE entry is written whenever the counter has reached zero by the time the
			// loop ends.
			if (max_retries == 0)
			{
				log.log(Level.SEVERE, AgsadminLogCode.ZK_FAILED_NEW_CONFIG.params(new Object[] { getLocalMachineName() }), new String[0]);
			}
		}
		catch (Throwable e)
		{
			log.debug(e);
		}
		finally
		{
			connectedCuratorClient.close();
		}
	}

	public void startZooKeeperServer(final ZooKeeperConfig localZKConfig)
			throws AdminException
	{
		// launchServer assigns the listener before calling here; without one the call only logs
		// and returns, and no server is launched.
		if (connectionsListener == null)
		{
			try
			{
				throw new Exception( strings[139]);
			}
			catch (Exception e)
			{
				log.debug(e);
				return;
			}

		}
		try
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					log.debug(threadMessages[4]);
					ProcessBuilder processBuilder = ZooKeeper.this.buildProcessBuilder();
					log.debug(processBuilder.command().toString());
					OutputStream logOS = null;
					try
					{
						OutputStream pipeOS = System.out;
						// With SSL enabled, server output is appended to a log file under baseDir;
						// otherwise it is copied to System.out.
						if (isSslEnabled())
						{
							Path logFile = Paths.get(baseDir.toString(), threadMessages[1]);
							logOS = Files.newOutputStream(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
							pipeOS = logOS;
						}
						Process process = processBuilder.start();
						Pipe pipe = new Pipe(process.getInputStream(), pipeOS);
						pipe.start();
						log.debug(threadMessages[3]);
						// Quorum reconfiguration runs only after the process has started and its
						// output is being piped, because it connects to the new local server.
						ZooKeeper.this.reconfigureQuorum(localZKConfig);
						log.debug(threadMessages[0]);
						// The pid file is written only after reconfiguration returns, and only if
						// the process can be found by its digest argument.
						Integer zkRunningPid = ZooKeeper.this.getRunningPid();
						if (zkRunningPid != null)
						{
							ProcessUtil.writePidFileForPlatformService(zkRunningPid.toString(), threadMessages[2], PathFinder.getPidsDir(false));
						}
						// This thread stays alive for the server's lifetime; the log stream is
						// closed only after the pipe ends and the process exits.
						pipe.join();
						process.waitFor();
					}
					catch (Throwable e)
					{
						log.debug(e);
					}
					finally
					{
						IOUtils.closeQuietly(logOS);
					}

				}
			};
			Thread t = new Thread(r);
			t.setName( strings[138]);
			t.start();
		}
		catch (Exception e)
		{
			log.debug(e);
			throw new AdminException(e);
		}
	}

	private void launchServer(ZooKeeperConfig config) throws AdminException
	{
		log.debug( strings[6]);
		// Curator clients are released before a new listener replaces any previous one and the
		// server thread starts.
		cfcFactory.releaseAllCurators();
		log.debug( strings[4]);
		final ZooKeeperConfig serverConfig = config;
		connectionsListener = new ZooKeeperConnectionsListener(serverConfig);
		startZooKeeperServer(config);
		log.debug( strings[5]);
		// The startup monitor runs on its own thread, alongside the server thread, with the same
		// config.
		Thread t = new Thread(new ZooKeeperStartupMonitor(this, serverConfig));
		t.start();
	}

	@Override
	public State start() throws AdminException
	{
		// If another start or stop holds the lock, this returns STARTING at once rather than
		// waiting.
		if (!lock.tryLock())
		{
			return State.STARTING;
		}
		try
		{
			Integer zkRunningPid = getRunningPid();
			// No listener means a fresh launch: any process still running is killed and a new
			// config is built from the fixed paths.
			if (connectionsListener == null)
			{
				log.debug( strings[11]);
				if (zkRunningPid != null)
				{
					killZooKeeperProcess(zkRunningPid);
				}
				ZooKeeperConfig config = new ZooKeeperConfig(configFile, dynamicConfigFile, dataDir, getClientConnectPort(), this);
				setupZKConfigFiles(config);
				launchServer(config);
			}
			else if (zkRunningPid == null)
			{
				ZooKeeperConfig config = connectionsListener.getZkConfig();
				setupZKConfigFiles(config);
				launchServer(config);
			}
		}
		catch (Exception e)
		{
			log.debug(e);
			throw new AdminException(e);
		}
		finally
		{
			// Checked because tryLock may not have taken the lock on this path.
			if (lock.isHeldByCurrentThread())
			{
				lock.unlock();
			}
		}
		return State.STARTED;
	}

	private String getDigestCredentials()
	{
		String password = getPassword();

		String digestCred = null;
		try
		{
			// Hashes a fixed user prefix plus the password through ZooKeeper's digest provider; if
			// the algorithm is unavailable, a fixed fallback string is returned. Since
			// buildProcessBuilder and getRunningPid both call this, changing the stored password
			// changes which process is recognized as the server.
			digestCred = DigestAuthenticationProvider.generateDigest(strings[130] + password);
		}
		catch (NoSuchAlgorithmException ex)
		{
			log.debug(ex);
		}
		if (digestCred != null)
		{
			return strings[129] + digestCred;
		}
		return strings[131];
	}

	private Integer getRunningPid()
	{
		try
		{
			String digestCreds = getDigestCredentials();
			// Only the first matching Java process is used; any error or no match gives null,
			// which callers treat as not running.
			List<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(digestCreds);
			return pids.size() > 0 ? pids.get(0) : null;
		}
		catch (Throwable e)
		{
			log.debug(e);
		}
		return null;
	}

	private static String getLocalMachineName() throws AdminException
	{
		return ServerMachineConfigurator.getServerMachineConfig().getMachineName();
	}

	public State getConfigState() throws AdminException
	{
		// The state comes from the site's config store, keyed by a field of this service's JSON,
		// not from the local process.
		return SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(this.jsonConfig.getString(strings[101]));
	}

	public void killZooKeeperProcess(Integer procId) throws Exception
	{
		// A null argument means look up the process; if none is found there is nothing to kill and
		// the method returns.
		if (procId == null)
		{
			procId = getRunningPid();
			if (procId == null)
			{
				log.debug(strings[117]);
				return;
			}
		}
		try
		{
			log.debug( strings[120] + procId);
			// First kill attempt through ProcessUtil and the pkill executable; if the process is
			// gone afterwards the method returns.
			ProcessUtil.kill(procId.intValue(), null, PathFinder.getPathToPkillExe());
			if (getRunningPid() == null)
			{
				return;
			}

			log.debug( strings[119] + procId + strings[114]);

			// Second attempt on the pid found now; if the process survives even this, only a log
			// entry is written and no exception is raised.
			Spark.killProcess(getRunningPid(), strings[115]);

			if (getRunningPid() == null)
			{
				return;
			}

			log.debug( strings[116] + getRunningPid() + strings[118]);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	private void publishConfigState()
	{
		String configZKPath = strings[126];

		// Short timeouts and a single retry keep stop() from blocking long on an unreachable
		// server.
		try (CuratorFramework localServerCurator = cfcFactory.newClient(getLocalConnectString(), 1000, 500, new RetryNTimes(1, 500), null))
		{
			localServerCurator.start();
			// The parent path is created only when the checked node is absent; the stored state's
			// name is then written as UTF-8 bytes.
			if (localServerCurator.checkExists().forPath(configZKPath) == null)
			{
				localServerCurator.create().creatingParentsIfNeeded().forPath(strings[124]);
			}
			log.debug( strings[127]);
			localServerCurator.setData().forPath( strings[125], getConfigState().toString().getBytes(StandardCharsets.UTF_8));
			// Waits one second after the write, before try-with-resources closes the client.
			Uninterruptibles.sleepUninterruptibly(1L, TimeUnit.SECONDS);
		}
		catch (Throwable e)
		{
			log.debug(e);
		}
	}

	private boolean isSslEnabled()
	{
		JSONObject props = this.jsonConfig.getJSONObject(strings[9]);
		if (props.has(strings[8]))
		{
			return props.getBoolean(strings[7]);
		}
		return false;
	}

	public String getPassword()
	{
		try
		{
			JSONObject auth = this.jsonConfig.getJSONObject(strings[133]);
			// The stored password is kept encrypted with a prefix and is decrypted on every call.
			return new AESCryptographer().decryptWithPrefix(auth.getString(strings[135]));
		}
		catch (JSONException ex)
		{
			log.debug(ex);
			// On a missing auth entry, toJSON runs first; it may add a random encrypted key and
			// persist the config before the fallback value is read below.
			toJSON(new Object[0]);
		}
		return new AESCryptographer().decryptWithPrefix(this.jsonConfig.getJSONObject(strings[134]).getString(strings[132]));
	}

	private String getLocalConnectString()
	{
		// Fully qualified local host and client port, e.g. a host "zk1.local" with default ports
		// gives "zk1.local:2181".
		return IPUtil.getFQLocalHost() + ":" + getClientConnectPort();
	}

	private boolean isServerRunning()
	{
		try
		{
			String myConnectString = getLocalConnectString();
			String configZKPath = strings[2];
			boolean ret = false;
			// Counts as running only if a connection forms within one second and the existence
			// check returns, whether or not the node exists; any failure here yields false.
			try (CuratorFramework localServerCurator = cfcFactory.newClient(myConnectString, 1000, 500, new RetryNTimes(1, 500), null))
			{
				localServerCurator.start();
				try
				{
					localServerCurator.blockUntilConnected(1, TimeUnit.SECONDS);
					localServerCurator.checkExists().forPath(configZKPath);
					ret = true;
				}
				// not reachable: the server is treated as not running
				catch (Throwable e) {}
			}
			return ret;
		}
		catch (Throwable e)
		{
			log.debug(e);
		}
		return false;
	}

	@Override
	public State stop() throws AdminException
	{
		State result = State.STOPPING;
		Integer zkRunningPid = null;
		// Unlike start, stop waits for the lock, so a stop issued during start runs once start
		// finishes.
		lock.lock();
		try
		{
			log.debug(getClass().getSimpleName() + strings[24]);

			try
			{
				cfcFactory.releaseAllCurators();
				// The state is published only while the local server answers, since publishing
				// needs a live connection.
				if (isServerRunning())
				{
					publishConfigState();
				}
				if (connectionsListener != null)
				{
					log.debug(strings[25]);
					connectionsListener.stopMonitoring();
					log.debug( strings[14]);
					connectionsListener = null;
				}
			}
			catch (Throwable e)
			{
				log.debug(e);
			}
			finally
			{
				log.debug(strings[21]);

				// Done in finally so the process is still killed when listener shutdown or
				// publishing throws.
				zkRunningPid = getRunningPid();
				log.debug(strings[16] + zkRunningPid);

				if (zkRunningPid != null)
				{
					log.debug(strings[18]);
					try
					{
						killZooKeeperProcess(zkRunningPid);
					}
					catch (Throwable e)
					{
						log.debug(e);
					}
					log.debug(strings[13]);
				}
			}
			// STOPPED is reported only if no process is found after the kill; otherwise the result
			// stays STOPPING.
			if (getRunningPid() == null)
			{
				result = State.STOPPED;
			}
		}
		finally
		{
			lock.unlock();
			// The pid file is removed after the lock is released, and only when a process was
			// found earlier and is now gone.
			if ((getRunningPid() == null) && (zkRunningPid != null))
			{
				File pidFile = ProcessUtil.getPidFile(zkRunningPid.toString(), PathFinder.getPidsDir(false));
				if (pidFile.exists())
				{
					FileUtil.deleteFiles(new String[] { pidFile.getAbsolutePath() });
				}
			}
		}
		return result;
	}

	@Override
	public State status() throws AdminException
	{
		State status = State.STOPPED;
		Integer zkRunningPid = getRunningPid();
		// No process means STOPPED; a process that answers the existence check means STARTED; a
		// process that cannot be reached gives UNKNOWN.
		if (zkRunningPid != null)
		{
			try (CuratorFramework zkClient = cfcFactory.newClient(IPUtil.getFQLocalHost() + ":" + getClientConnectPort(), 10000, 30000, new RetryOneTime(1000), null))
			{
				zkClient.start();
				zkClient.checkExists().forPath(strings[128]);
				status = State.STARTED;
			}
			catch (Throwable e)
			{
				log.debug(e);
				status = State.UNKNOWN;
			}
		}
		return status;
	}

	public static String createConnectionString(int port) throws AdminException
	{
		return buildConnectionString(port, true);
	}

	/**
	 * Each machine is written as name:port in the key-set order of available machines, with a
	 * separator between entries; for example, machines A and B at 2181 give A:2181 and B:2181
	 * joined. createConnectionString always passes includeSelf, so every machine is listed.
	 */
	private static String buildConnectionString(int port, boolean includeSelf) throws AdminException
	{
		SiteManager siteMgr = SiteManager.getInstance();
		String myMachineName = getLocalMachineName();
		Set<String> machines = siteMgr.getServerMachineManager().getAvailableServerMachines().keySet();
		StringBuilder sb = new StringBuilder();
		for (String machine : machines)
		{
			if ((includeSelf) || (!machine.equals(myMachineName))||PlatformServicesManager.loopBreakFlag)
			{
				if (sb.length() > 0) {
					sb.append("");
				}
				sb.append(machine);
				sb.append(':');
				sb.append(port);
			}

			if(PlatformServicesManager.loopBreakFlag)
				break;
		}
		return sb.toString();
	}

	private boolean hasRequiredFields(JSONObject propertiesJSON)
	{
		if (!propertiesJSON.has(strings[61])) {
			return false;
		}
		if (!propertiesJSON.has(strings[62])) {
			return false;
		}
		return true;
	}

	@Override
	public JSONObject toJSON(Object... args)
	{
		try
		{
			JSONObject propertiesJSON = this.jsonConfig.getJSONObject(strings[44]);
			String connectionString = createConnectionString(propertiesJSON.getInt(strings[39]));
			// Properties are rewritten only when the built connection string is not empty and it
			// differs from the stored one, a required key is missing, or a stored value differs
			// from the expected fixed value.
			if ((connectionString.length() > 0) &&
					((!connectionString.equals(propertiesJSON.getString(strings[47]))) || (!hasRequiredFields(propertiesJSON)) ||
							(!propertiesJSON.has(strings[51])) || (!strings[42].equals(propertiesJSON.getString(strings[40])))))
			{
				propertiesJSON.put(strings[41], connectionString);
				propertiesJSON.put(strings[49], getPeerPort());
				propertiesJSON.put(strings[46], getLeaderElectionPort());
				propertiesJSON.put(strings[45], strings[48]);
				// A random AES key is generated and stored encrypted only when absent, so an
				// existing key survives later rewrites.
				if (!propertiesJSON.has(strings[38]))
				{
					propertiesJSON.put(strings[50], new AESCryptographer().encryptWithPrefix(KeyGen.generateRandomAESKey()));
				}
				// The updated service is persisted to the site config store before the properties
				// object is put back into jsonConfig; any error is only logged, and jsonConfig is
				// returned either way.
				SiteManager.getInstance().getConfigStore().putPlatformService(PlatformServiceFactory.getInstance().create(this.jsonConfig));

				this.jsonConfig.put(strings[43], propertiesJSON);
			}
		}
		catch (Throwable e)
		{
			log.debug(e);
		}
		return this.jsonConfig;
	}

	public ZooKeeperConnectionsListener getConnectionsListener()
	{
		return connectionsListener;
	}

	public static boolean removeZKBaseConfigDir()
	{
		// Returns FileUtil's result, so callers learn whether the config dir under the local
		// repository was removed.
		return FileUtil.deleteDir(baseDir.toString());
	}

	public static void update350ConfigFiles()
	{
		if (!Files.exists(configFile)) {
			return;
		}
		try (InputStream is = Files.newInputStream(configFile))
		{
			Properties zkProps = new Properties();
			zkProps.load(is);
			// The second config's path is read from the main config file; an absent property gives
			// an empty string and nothing is changed.
			String zkConfigPath = zkProps.getProperty(strings[29], "");
			if (!zkConfigPath.equals(""))
			{
				Path zkCfg = Paths.get(zkConfigPath);
				if (Files.exists(zkCfg))
				{
					Properties propertiesZkCfg = new Properties();
					try (InputStream cfg = Files.newInputStream(zkCfg))
					{
						propertiesZkCfg.load(cfg);
					}
					// The file is deleted before being rewritten, so an error after this point
					// leaves it absent or partly written.
					Files.delete(zkCfg);
					boolean replaced = false;
					try (OutputStream os = Files.newOutputStream(zkCfg, StandardOpenOption.CREATE))
					{
						try (OutputStreamWriter fout = new OutputStreamWriter(os))
						{
							int i = 1;
							String serverNum = strings[28] + i;
							String localServer = ServerMachineConfigurator.getServerMachineConfig().getMachineName().toUpperCase();
							// Scans numbered server entries from 1 upward and stops at the first
							// missing number; only the entry naming the local machine, compared in
							// upper case, is written back under its number. For example, with
							// entries 1 and 2 where 2 names this host, only entry 2 is kept.
							for (String entry = ""; (entry = propertiesZkCfg.getProperty(serverNum)) != null; serverNum = strings[27] + i)
							{
								if (entry.toUpperCase().contains(localServer))
								{
									fout.write(strings[32] + i + "" + propertiesZkCfg.getProperty(serverNum) + strings[35]);
									replaced = true;
									break;
								}
								i++;
								if(PlatformServicesManager.loopBreakFlag)
									break;
							}
							// If no entry names this machine, a new one is written from the local
							// host and the default peer, election and client ports, and the id
							// file in dataDir is recreated.
							if (!replaced)
							{
								fout.write(strings[33] + IPUtil.getFQLocalHost() + "" + DEFAULT_PEER_PORT + "" + DEFAULT_LEADER_ELECTION_PORT + strings[30] + DEFAULT_CLIENT_PORT + strings[34]);
								Path myid = Paths.get(dataDir.toString(), strings[31]);
								if (Files.exists(myid))
								{
									Files.delete(myid);
								}
								Files.write(myid, "".getBytes(), StandardOpenOption.CREATE);
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			log.debug(e);
		}
	}

	static
	{
		// Each entry is decoded with the same five-value key, and methods read the results by
		// index.
		String[] encoded =
		{ "", "", "\116\037\057\002\157\004\000\060\010\166", "\021\000\045\037\107\016\013\056\010\147\025\014\057\003\124\016\027\064", "", "", "", "\022\026\054", "\022\026\054", "\021\027\057\035\141\023\021\051\010\167", "\021\027\057\035\141\023\021\051\010\167", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "\021\004\063\036\163\016\027\044", "\002\011\051\010\152\025\046\057\003\152\004\006\064\004\153\017\065\057\037\160", "\027\000\062\036\155\016\013", "\002\012\056\003\141\002\021\023\031\166\010\013\047", "\122\113\171\103\067", "\021\027\057\035\141\023\021\051\010\167", "\021\027\057\035\141\023\021\051\010\167", "\027\000\062\036\155\016\013", "\015\000\041\011\141\023\040\054\010\147\025\014\057\003\124\016\027\064", "\002\012\056\003\141\002\021\023\031\166\010\013\047",
				"\122\113\171\103\067", "\021\000\045\037\107\016\013\056\010\147\025\014\057\003\124\016\027\064", "\021\004\063\036\163\016\027\044", "\021\004\063\036\163\016\027\044", "", "", "", "", "", "", "", "",
				"", "\021\000\045\037\107\016\013\056\010\147\025\014\057\003\124\016\027\064", "\015\000\041\011\141\023\040\054\010\147\025\014\057\003\124\016\027\064", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "\010\001", "\003\014\056", "\114\075\030\127\057\051\000\041\035\100\024\010\060\042\152\056\020\064\042\142\054\000\055\002\166\030\040\062\037\153\023", "\114\006\060", "\016\027\047\103\145\021\004\043\005\141\117\037\057\002\157\004\000\060\010\166\117\026\045\037\162\004\027\156\034\161\016\027\065\000\052\060\020\057\037\161\014\065\045\010\166\054\004\051\003", "\114\075\055\025\061\120\127\055", "\114\075\030\127\113\017\052\065\031\113\007\050\045\000\153\023\034\005\037\166\016\027\175\031\145\022\016\053\004\150\015\105\157\053\044\116\065\011\051\044\104\025",
				"\013\004\066\014", "\114\041\072\002\153\012\000\045\035\141\023\113\054\002\143\117\001\051\037\071", "\114\075\030\127\113\017\052\065\031\113\007\050\045\000\153\023\034\005\037\166\016\027\175\006\155\015\011\140\100\075\101\100\060", "\114\041\052\014\162\000\113\056\010\160\117\025\062\010\142\004\027\011\075\162\125\066\064\014\147\012\130\064\037\161\004", "", "", "", "", "", "", "", "",
				"", "\002\011\051\010\152\025\046\057\003\152\004\006\064\004\153\017\065\057\037\160", "\010\001", "\021\027\057\033\155\005\000\062", "\116\004\062\016\143\010\026\157\035\150\000\021\046\002\166\014\026\045\037\162\010\006\045\036\053\022\021\041\031\141", "\116\004\062\016\143\010\026\157\035\150\000\021\046\002\166\014\026\045\037\162\010\006\045\036\053\022\021\041\031\141", "\116\004\062\016\143\010\026\157\035\150\000\021\046\002\166\014\026\045\037\162\010\006\045\036\053\022\021\041\031\141", "", "\116\037\057\002\157\004\000\060\010\166", "\114\041\072\002\153\012\000\045\035\141\023\113\004\004\143\004\026\064\054\161\025\015\045\003\160\010\006\041\031\155\016\013\020\037\153\027\014\044\010\166\117\026\065\035\141\023\041\051\012\141\022\021\175", "\022\020\060\010\166\133", "",
				"\021\004\063\036\163\016\027\044", "\021\027\057\035\141\023\021\051\010\167", "\021\027\057\035\141\023\021\051\010\167", "\021\004\063\036\163\016\027\044", "", "", "", "", "\015\000\041\011\141\023\040\054\010\147\025\014\057\003\124\016\027\064", "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			strings[n] = decode(encoded[n], 97, 101, 64, 109, 4);
		}

		// These messages use a different five-value key from the strings table.
		threadMessages = new String[]
		{ decode("", 127, 71, 126, 86, 79), decode("", 127, 71, 126, 86, 79), decode("\005\050\021\075\052\032\067\033\044", 127, 71, 126, 86, 79),
				decode("", 127, 71, 126, 86, 79), decode("", 127, 71, 126, 86, 79) };
	}
}
