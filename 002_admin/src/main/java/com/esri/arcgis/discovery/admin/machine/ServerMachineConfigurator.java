package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServerMachineConfigurator {
	public static final String MACHINE_CONFG_FILE = "";

	private static final String[] configFileNames;

	private static Logger logger;

	static {
		configFileNames = new String[] { decode("\122\071\110\133\145\121\075\006\120\143\121\076\102\124\042\107\065\107"), decode("\122\071\110\133\145\121\075\006\120\143\121\076\102\124\042\107\065\107"), decode("\134\075\131\107\145\131\061\110\122\170\132\053"),
				decode("\122\071\110\133\145\121\075\006\120\143\121\076\102\124\042\107\065\107") };
		logger = LoggerFactory.getAdminLogger(
				PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
	}

	/**
	 * Restores an encoded string constant by XOR-ing each character with a
	 * repeating five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 63;
				break;
			case 1:
				key = 88;
				break;
			case 2:
				key = 43;
				break;
			case 3:
				key = 51;
				break;
			default:
				key = 12;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Allocate ports for this <code>ServerMachineConfig</code> object. The host
	 * name already must be set in the config object. Once the ports are
	 * successfully allocated, they are assigned automatically to the
	 * <code>ServerMachineConfig</code> object by the
	 * <code>ServerMachineConfigurator</code>. Ports are not changed if they are
	 * already specified in the <code>ServerMachineConfig</code> object. If no
	 * available ports are found, in the permitted range, an exception is
	 * thrown.
	 * 
	 * 
	 * @param machine
	 *            Server machine configuration object containing machine and
	 *            port information
	 * @param excludePorts
	 *            Set of ports that must not be allocated or already assigned
	 * @throws AdminException
	 *             Thrown when an error occurs
	 */
	public static void configure(ServerMachineConfig machine,
			Set<Integer> excludePorts) throws AdminException {
		Args.checkForNull(machine);
		if (excludePorts == null) {
			excludePorts = new HashSet<Integer>();
		}

		try {
			boolean isLocal = IPUtil.isLocalHost(machine
					.getMachineName());
			if (!isLocal) {
				throw new Exception(AgsadminLogCode.MACHINE_NOT_LOCAL
						.params(machine.getMachineName()).message());
			}

			machine.setPlatform(IPUtil.getPlatformString());

			machine
					.setAllPorts(allocatePorts(machine, excludePorts));

			// Finally write the machine config file
			writeMachineConfig(machine);
		} catch (Exception e) {
			LogCode logCode = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED
					.params(machine.getMachineName());
			logger.log(Level.SEVERE,
					logCode, e);
			throw new AdminException(logCode,
					e);
		}
	}

	/**
	 * Configures the application server for the machine with an
	 * administrator username and password, then writes the machine config
	 * file.
	 * 
	 * 
	 * @param machine
	 *            ServerMachineConfig containing the host's machine name and
	 *            allocated ports
	 * @param username
	 *            administrator username
	 * @param password
	 *            administrator password
	 * @throws AdminException
	 *             Thrown when an error occurs
	 */
	public static void initializeAppServer(
			ServerMachineConfig machine, String username,
			String password) throws AdminException {
		try {
			AppServer server = AppServer.getInstance();
			server.configure(machine, username, password);
			writeMachineConfig(machine);
		} catch (Exception e) {
			LogCode logCode = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED
					.params(machine.getMachineName());
			logger.log(Level.SEVERE,
					logCode, e);
			throw new AdminException(logCode,
					e);
		}
	}

	/**
	 * Returns the machine config from the config file in the etc directory.
	 *
	 * @return Server machine config, or null if the config file does not exist
	 * 
	 * @throws AdminException
	 *             Thrown when an error occurs
	 */
	public static ServerMachineConfig getServerMachineConfig()
			throws AdminException {
		try {
			return readMachineConfig();
		} catch (FileNotFoundException e) {
			return null;// no config file, machine hasn't been configured.
		} catch (Exception e) {
			logger.log(
					Level.SEVERE,
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
			throw new AdminException(
					AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
		}
	}

	/**
	 * Deletes the machine configuration file, if it exists.
	 * 
	 * @throws Exception
	 *             Thrown when the file cannot be deleted
	 */
	public static void deleteMachineConfig() throws Exception {
		String filePath = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[3];
		File machineConfig = new File(filePath);
		try {
			if (machineConfig.exists()) {
				if (!machineConfig.delete()) {
					throw new Exception(
							AgsadminLogCode.DEL_MACHINE_CONF_FAIL.params(
									filePath).message());
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Delete local certificates folder
	 * 
	 * @throws Exception
	 *             Thrown when the folder cannot be deleted
	 */
	public static void deleteLocalCertificatesFolder() throws Exception {
		FileUtil.deleteDir(PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[2]);
	}

	/**
	 * Allocate ports for the ServerMachine within the lower and upper bound
	 * of the port range in the MachineConfig object. No ports are changed for
	 * those ports already allocated.
	 * 
	 * 
	 * @param serverMachineConfig
	 *            Configuration object containing port information
	 * @param passedInPorts
	 *            Ports that must not be allocated or already assigned
	 * @return A map from the port name to the port number
	 * @throws Exception
	 *             Thrown when an error occurs
	 */
	private static Map<String, Integer> allocatePorts(
			ServerMachineConfig serverMachineConfig,
			Set<Integer> passedInPorts) throws Exception {
		Map<String, Integer> allocatedPortMap = serverMachineConfig
				.getAllPorts();
		int currentFreePort = serverMachineConfig.getPortRangeLowerBound();
		for (String portName : ServerMachineConfig.getAllPortNames()) {
			if (!allocatedPortMap.containsKey(portName)) {
				boolean portFound = false;
				while (currentFreePort <= serverMachineConfig
						.getPortRangeUpperBound()) {
					if (IPUtil.isPortAvailable(currentFreePort)
							&& !passedInPorts.contains(currentFreePort)) {
						allocatedPortMap.put(portName, currentFreePort);
						portFound = true;
						currentFreePort++;
						break;
					}
					// Increment port until an available port is found or upper
					// bound is reached
					currentFreePort++;
				}
				// Throw exception because no port was found that is within
				// permitted range
				if (!portFound) {
					throw new Exception(
							AgsadminLogCode.PORT_UPPER_BOUND_REACHED
									.message());
				}
			} else {
				// Throw exception if any configured port is already in use or is
				// among the excluded ports
				int portNum = allocatedPortMap.get(portName);
				if (!IPUtil.isPortAvailable(portNum)
						|| passedInPorts.contains(portNum)) {
					throw new Exception(
							AgsadminLogCode.PORT_ASSIGNED_IN_USE
									.params(portNum).message());
				}
			}
		}
		return allocatedPortMap;
	}

	/**
	 * Writes the given machine config to the config file.
	 */
	public static void writeMachineConfig(ServerMachineConfig machine)
			throws Exception {
		Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		Element serverMachineConfigElement = ServerMachineConfig
				.toXML(machine, doc);
		doc.appendChild(serverMachineConfigElement);
		String filePath = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[0];
		XMLUtil.writeXMLDocument(doc, filePath);
	}

	/**
	 * Returns the machine config from the config file.
	 * 
	 * @return ServerMachineConfig object
	 * @throws Exception
	 *             Thrown when an error occurs
	 */
	public static ServerMachineConfig readMachineConfig() throws Exception {
		String filePath = PathFinder.getEtcDir(true) + File.separator
				+ configFileNames[1];
		File machineConfig = new File(filePath);
		try {
			if (!machineConfig.exists()) {
				throw new FileNotFoundException(
						AgsadminLogCode.MACHINE_CONFIG_FILE_MISSING.params(
								filePath).message());
			}
		} catch (Exception e) {
			throw e;
		}
		Document doc = XMLUtil.openXMLDocument(filePath);
		return ServerMachineConfig.xmlToServerMachineConfig(doc
				.getDocumentElement());
	}
}
