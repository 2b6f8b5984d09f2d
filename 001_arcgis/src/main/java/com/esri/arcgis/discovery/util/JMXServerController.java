package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.portal.util.RMIUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Manages lifecycle of various JMX Server, Connectors and related services.
 * 
 */
public class JMXServerController {

	private static final String reservedText = decode("");
	private static final int serverPort = 6099;
	private static final int portalPort = 7099;
	private static int port = 0;
	private Registry registry = null;
	private JMXConnectorServer connectorServer = null;
	private static final Map<String, JMXConnector> connectors = new ConcurrentHashMap<String, JMXConnector>();
	// string constants, kept in encoded form
	private static final String[] strings = new String[] { decode("\024\066\056\107\001\033\066\071\035\026\120\072\043\035\033\033\065\042\000\020\037\057\071\033"), decode(""), decode("\024\066\056\071\034\014\057"), decode("\024\066\056\071\034\014\057"),
			decode(""), decode("\024\066\056\107\001\033\066\071\035\026\120\070\044\014\027\033\065\042\000\022\022\050"), decode(""), decode("\015\076\044\037\032\035\076\154\003\036\006\141\044\004\032\104\164\171\106\031\020\077\077\106\001\023\062\154\106\134\022\064\065\010\037\026\064\045\035\111"), decode("\121\061\073\021\001\023\062"), decode("\024\066\056\071\034\014\057"), decode("\024\066\056\071\034\014\057"), decode("\024\066\056\071\034\014\057"),
			decode("\024\066\056\107\001\033\066\071\035\026\120\070\044\014\027\033\065\042\000\022\022\050"), decode(""), decode("\015\076\044\037\032\035\076\154\003\036\006\141\044\004\032\104\164\171\106\031\020\077\077\106\001\023\062\154\106\134\022\064\065\010\037\026\064\045\035\111"), decode("\121\061\073\021\001\023\062") };

	/**
	 * Restores a string constant stored in encoded form.
	 * @param encoded
	 * @return
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 91;
				break;
			case 2:
				key = 86;
				break;
			case 3:
				key = 105;
				break;
			default:
				key = 115;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Initializes the local JMX Registry and the JMX connector server.
	 * A JMX connector server is configured with local authenticator.
	 * @param etcDir
	 * @param type
	 */
	public void start(String etcDir, LogServiceType type) {
		try {
			port = choosePort(etcDir, type);
			ensureRegistry(port);
			JMXServiceURL url = buildServiceUrl(etcDir);
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			Map<String, Object> jmxEnv = new HashMap<String, Object>();
			jmxEnv.put(strings[0], new AGSAuthenticator(true, etcDir));
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, jmxEnv, mbs);
			connectorServer.start();
		} catch (Exception e) {
			throw new RuntimeException(strings[1], e);
		}
	}
/**
 * Stops the JMX connector server.
 * 
 */
	public void stop() throws Exception {
		try {
			if (connectorServer != null) {
				connectorServer.stop();
			}
		} catch (Exception e) {
			throw e;
		}
	}
/**
 * Creates log service
 * @param logConfig
 * @param logConfigFilePath
 * @param defaultLogHomeDir
 * @param defaultStatsDir
 * @param type
 */
	public void createLogService(LogConfig logConfig, String logConfigFilePath, String defaultLogHomeDir,
			String defaultStatsDir, LogServiceType type) throws Exception {
		LogServiceLoader.createLogService(logConfig, logConfigFilePath, defaultLogHomeDir, defaultStatsDir,
				IPUtil.getFQLocalHost(), type);
	}

/**
 * Destroys log service for the given etc directory.
 * @param etcDir
 */
	public void destroyLogService(String etcDir) throws Exception {
		LogServiceLoader.destroyLogService(etcDir);
	}

/**
 * Returns the JMX connector created based on settings from available ArcGIS install at current location,
 * or null if it cannot be created.
 * @return
 */
	public static JMXConnector getJMXConnector() {
		JMXConnector jmxConnector = null;
		try {
			JMXServiceURL url = buildLocalServiceUrl();
			Map<String, Object> environment = new HashMap<String, Object>();
			environment.put(strings[5], new AGSAuthenticator(false, PathFinder.getEtcDir(false))
					.getCredentials());
			environment.put(strings[6], new Long(10000));
			jmxConnector = JMXConnectorFactory.connect(url, environment);
		} catch (Exception e) {
			jmxConnector = null;
		}
		return jmxConnector;
	}
/**
 * Returns JMXConnector for the given ArcGIS etcDir location, reusing a cached connector
 * while its connection is alive. Returns null if it cannot be created.
 * @param etcDir
 * @return
 */
	public static synchronized JMXConnector getJMXConnector(String etcDir) {
		JMXConnector jmxConnector = null;
		try {
			if (connectors.containsKey(etcDir)) {
				jmxConnector = connectors.get(etcDir);
				// test the existing connection
				try {
					if (jmxConnector.getConnectionId() != null) {
						return jmxConnector;
					}
				} catch (Exception e) {
					// close the connector
					try {
						jmxConnector.close();
					} catch (IOException ioe) {
						// do nothing
					}
					connectors.remove(etcDir);
				}
			}
			JMXServiceURL url = buildServiceUrl(etcDir);
			Map<String, Object> environment = new HashMap<String, Object>();
			environment.put(strings[12], new AGSAuthenticator(false, etcDir).getCredentials());
			environment.put(strings[13], new Long(10000));
			jmxConnector = JMXConnectorFactory.connect(url, environment);
			connectors.put(etcDir, jmxConnector);
		} catch (Exception e) {
			jmxConnector = null;
		}
		return jmxConnector;
	}

/**
 * Builds JMX Service URL based on settings from local ArcGIS install
 * @return
 * @throws Exception
 */
	private static JMXServiceURL buildLocalServiceUrl() throws Exception {
		return new JMXServiceURL(strings[7]
				+ readPortSetting(PathFinder.getEtcDir(false)) + strings[8]);
	}
/**
 * Builds JMX service URL for the given ArcGIS etcDir.
 * @param remoteETCDir
 * @return
 * @throws Exception
 */
	private static JMXServiceURL buildServiceUrl(String remoteETCDir) throws Exception {
		return new JMXServiceURL(strings[14] + readPortSetting(remoteETCDir) + strings[15]);
	}
/**
 * Reads JMX RMI port from ArcGIS settings.
 * @param remoteETCDir
 * @return
 * @throws Exception
 */
	private static int readPortSetting(String remoteETCDir) throws Exception {
		Properties portProperties = RMIUtil.readRMIProperties(remoteETCDir);
		try {
			if (portProperties.containsKey(strings[2])) {
				return new Integer(portProperties.getProperty(strings[3])).intValue();
			}
		} catch (Exception e) {
			throw e;
		}
		throw new Exception(strings[4]);
	}
/**
 * Creates a registry if not already existing.
 * @param port
 * @throws Exception
 */
	private void ensureRegistry(int port) throws Exception {
		try {
			registry = LocateRegistry.getRegistry(port);
			registry.list();
		} catch (RemoteException ex) {
			registry = LocateRegistry.createRegistry(port);
		}

	}
/**
 * Chooses a port to start the registry.
 * @param remoteETCDir
 * @param serviceType
 * @return
 * @throws Exception
 */
	private static int choosePort(String remoteETCDir, LogServiceType serviceType) throws Exception {

		boolean isNewPort = false;

		Properties portProperties = RMIUtil.readRMIProperties(remoteETCDir);
		try {
			if (portProperties.containsKey(strings[10])) {
				port = new Integer(portProperties.getProperty(strings[9])).intValue();
			} else {
				if (serviceType == LogServiceType.SERVER) {
					port = serverPort;
				} else if (serviceType == LogServiceType.PORTAL) {
					port = portalPort;
				}
				isNewPort = true;
			}
		} catch (Exception e) {
			throw e;
		}
		while (!(IPUtil.isPortAvailable(port))) {			port++;
			isNewPort = true;
		}
		try {
			if (isNewPort) {
				RMIUtil.writePortToRMIProperties(strings[11], port, remoteETCDir);
			}
		} catch (Exception e) {
			throw e;
		}
		return port;
	}

}
