package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The Class LogServiceLoader.
 */
public class LogServiceLoader {

	/** The Constant objectNameSuffixes. */
	private static final String[] objectNameSuffixes;

	static {
		String[] encoded = new String[] { "\100\101\053\110\001\107\171\075\137\067\037\107\044\121\007\037", "\100\101\053\110\001\107\171\075\137\067\037\107\044\121\007\037" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		objectNameSuffixes = decoded;
	}

	/**
	 * XOR-decodes a string with a five-value repeating key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 56;
					break;
				default:
					key = 100;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates the log service.
	 * 
	 * @param logConfig
	 *            the log config
	 * @param logConfigFilePath
	 *            the log config file path
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @param hostname
	 *            the hostname
	 * @param type
	 *            the log service type
	 * @throws Exception
	 *             the exception
	 */
	public static void createLogService(LogConfig logConfig, String logConfigFilePath,
			String defaultLogHomeDir, String defaultStatsDir, String hostname,
			LogServiceType type) throws Exception {
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		LogService logService = new LogService(logConfigFilePath, defaultLogHomeDir,
				defaultStatsDir, hostname, type);
		try {
			if (logConfig != null)
				logService.configure(logConfig);
		} catch (Exception e) {
			throw e;
		}
		ObjectName objectName = new ObjectName(LogService.class.getName()
				+ objectNameSuffixes[1]);
		mBeanServer.registerMBean(logService, objectName);
	}

	/**
	 * Destroy log service.
	 * 
	 * @param etcDir
	 *            the etc dir
	 * @throws Exception
	 *             the exception
	 */
	public static void destroyLogService(String etcDir) throws Exception {
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName objectName = new ObjectName(LogService.class.getName()
				+ objectNameSuffixes[0]);
		LogServiceMXBean logService = LogService
				.getLogServiceMXBean(etcDir);
		try {
			if (logService != null)
				logService.stop();
		} catch (Exception e) {
			throw e;
		}
		mBeanServer.unregisterMBean(objectName);
	}
}
