/*
 * Finds, writes, deletes and reads back the config store connection file in the etc directory, and
 * creates ServerConfigStore instances from such connections. The file names come from the masked
 * configFileNames table, which is decoded once when the class loads. The plain methods use one
 * name and the ForUpgrade methods use a second, so a normal connection file and an upgrade
 * connection file can exist side by side. A typical caller writes a connection with
 * createDefaultConnection or writeConfigStoreConnection, tests for it with isConnected, and then
 * gets a store with getConfigStore, which reads that same file back.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

public class ConfigStoreFactory
{
	public static boolean configStoreReady = false;
	public static final String CONFIG_STORE_CONN_FILE = ""; //$NON-NLS-1$
	public static final String CONFIG_STORE_CONN_FILE_UPGRADE = ""; //$NON-NLS-1$
	
	/**
	 * Entries 0, 2, 3 and 6 share one encoded text, and entries 1, 4, 5 and 7 share another. The
	 * check, write, delete and read methods therefore agree on one file name, and their upgrade
	 * counterparts agree on a second; changing one entry alone would make them disagree.
	 */
	private static final String[] configFileNames = 
	{
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\062\165\045\047"), //$NON-NLS-1$
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\061\170\070\054\075\175\151\055\145\067\161\141"), //$NON-NLS-1$
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\062\165\045\047"), //$NON-NLS-1$
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\062\165\045\047"), //$NON-NLS-1$
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\061\170\070\054\075\175\151\055\145\067\161\141"), //$NON-NLS-1$
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\061\170\070\054\075\175\151\055\145\067\161\141"), //$NON-NLS-1$
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\062\165\045\047"), //$NON-NLS-1$
		decode("\053\044\041\172\144\057\146\074\150\142\072\056\142\177\142\046\045\052\177\171\041\044\041\061\170\070\054\075\175\151\055\145\067\161\141") //$NON-NLS-1$
	};

	public ConfigStoreFactory()
	{
	}

	// Reverses the XOR masking applied to the stored file names.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			// The mask repeats every five character positions: position 7 gives 7 % 5 = 2 and so
			// mask 79, while position 9 gives 4 and falls to the default mask 13.
			switch (i % 5)
			{
				case 0:
					mask = 72;
					break;
				case 1:
					mask = 75;
					break;
				case 2:
					mask = 79;
					break;
				case 3:
					mask = 28;
					break;
				default:
					mask = 13;
					break;
			}
			// XOR with the same mask undoes itself, so the same masking turns plain text into
			// encoded text and back.
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns true only when the connection file exists; any exception, including a failure to
	 * resolve the etc directory, gives false instead of propagating.
	 */
	public static boolean isConnected()
	{
		boolean result = true;
		try
		{
			String etcDirPath = PathFinder.getEtcDir(true);
			File file = new File(etcDirPath + File.separator
					+ configFileNames[0]);
			if (!file.exists())
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Uses the same existence test as isConnected, applied to the upgrade file, so a pending
	 * upgrade is signalled only by that file being present.
	 */
	public static boolean isUpgradeRequired()
	{
		boolean result = true;
		try
		{
			String etcDirPath = PathFinder.getEtcDir(true);
			File file = new File(etcDirPath + File.separator
					+ configFileNames[4]);
			if (!file.exists())
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Builds a file-system connection without saving it; its persistence class is
	 * FSConfigPersistence and its connection string is the default store directory, and createDir
	 * is passed straight to PathFinder.
	 */
	public static ConfigStoreConnection getDefaultConnection(boolean createDir)
			throws Exception
	{
		String path = PathFinder.getDefaultConfigStoreDir(createDir);
		File file = new File(path);

		ConfigStoreConnection storeConn = new ConfigStoreConnection(
				ConfigStoreType.FILESYSTEM);
		storeConn.setConfigStoreClass(FSConfigPersistence.class.getName());
		storeConn.setConnectionString(path);
		return storeConn;
	}

	public static void createDefaultConnection() throws Exception
	{
		// Always passes true, then saves the result under the same name that
		// getConfigStoreConnection reads.
		ConfigStoreConnection storeConn = getDefaultConnection(true);
		writeConfigStoreConnection(storeConn);
	}

	public static ConfigStoreConnection getConfigStoreConnection()
			throws Exception
	{
		String etcDirPath = PathFinder.getEtcDir(true);
		// Each call builds a new connection from the file, so the four local path getters below
		// reload it every time instead of sharing one instance.
		String path = etcDirPath + File.separator + configFileNames[6];
		return new ConfigStoreConnection(path);
	}

	public static ConfigStoreConnection getConfigStoreConnectionForUpgrade()
			throws Exception
	{
		String etcDirPath = PathFinder.getEtcDir(true);
		String path = etcDirPath + File.separator + configFileNames[7];
		return new ConfigStoreConnection(path);
	}

	public static String getLocalRepositoryPath() throws Exception
	{
		return getConfigStoreConnection().getLocalRepositoryPath();
	}

	public static String getLocalInputDirPath() throws Exception
	{
		return getConfigStoreConnection().getLocalInputDirPath();
	}

	public static String getLocalServerDirPath() throws Exception
	{
		return getConfigStoreConnection().getLocalServerDirPath();
	}

	public static String getLocalTempDirPath() throws Exception
	{
		return getConfigStoreConnection().getLocalTempDirPath();
	}

	public static void deleteConfigStoreConnection() throws Exception
	{
		String etcDirPath = PathFinder.getEtcDir(true);
		String path = etcDirPath + File.separator + configFileNames[3];
		File file = new File(path);
		try
		{
			// A file that is already absent is not an error; only a failed delete of an existing
			// file throws, with the path in the message.
			if (file.exists())
			{
				if (!file.delete())
				{
					throw new Exception(
							AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR
									.params(path).message());
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public static void deleteConfigStoreConnectionForUpgrade() throws Exception
	{
		String etcDirPath = PathFinder.getEtcDir(true);
		// Targets the upgrade file that isUpgradeRequired tests and
		// writeConfigStoreConnectionForUpgrade creates.
		String path = etcDirPath + File.separator + configFileNames[5];
		File file = new File(path);
		try
		{
			if (file.exists())
			{
				if (!file.delete())
				{
					throw new Exception(
							AgsadminLogCode.DEL_CONFIG_STORE_CONNECTION_FILE_ERROR
									.params(path).message());
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public static void writeConfigStoreConnection(
			ConfigStoreConnection storeConn) throws Exception
	{
		// The argument is checked before the etc directory is resolved or any file is written.
		Args.checkForNull(new Object[] { storeConn });
		String etcDirPath = PathFinder.getEtcDir(true);
		String fullPath = etcDirPath + File.separator + configFileNames[2];
		storeConn.writeToFile(fullPath);
	}

	public static void writeConfigStoreConnectionForUpgrade(
			ConfigStoreConnection storeConn) throws Exception
	{
		Args.checkForNull(new Object[] { storeConn });
		String etcDirPath = PathFinder.getEtcDir(true);
		// Writes under the upgrade name, which is the file getConfigStoreConnectionForUpgrade
		// reads.
		String fullPath = etcDirPath + File.separator + configFileNames[1];
		storeConn.writeToFile(fullPath);
	}

	public static ConfigStore validate(ConfigStoreConnection storeConn)
			throws Exception
	{
		// Sets newProvision to true, so the store is both validated and connected.
		return validate(storeConn, true);
	}

	public static ConfigStore validate(ConfigStoreConnection storeConn,
			boolean newProvision) throws Exception
	{
		ConfigStore configStore = new ServerConfigStore();
		try
		{
			configStore.validate(storeConn);
			// When newProvision is false, only validation runs and the returned store is left
			// unconnected.
			if (newProvision)
			{
				configStore.connect(storeConn);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return configStore;
	}

	public static void validateWithoutSiteStamp(ConfigStoreConnection storeConn)
			throws Exception
	{
		// The store is used only for this check and is not returned, so the caller receives no
		// connected store.
		ConfigStore configStore = new ServerConfigStore();

		configStore.validateWithoutSiteStamp(storeConn);
	}

	public static ConfigStore getConfigStore() throws Exception
	{
		// Connects using the connection saved in the etc directory.
		return getConfigStoreEx(true);
	}

	public static ConfigStore getConfigStoreEx(boolean connect)
			throws Exception
	{
		// The saved connection is loaded even when connect is false, although it is then not
		// attached to the returned store.
		ConfigStoreConnection storeConn = getConfigStoreConnection();
		ConfigStore configStore = new ServerConfigStore();
		try
		{
			if (connect)
			{
				configStore.connect(storeConn);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return configStore;
	}

	public static ConfigStore getConfigStore(ConfigStoreConnection storeConn,
			boolean connect) throws Exception
	{
		// Sets preserveCache to true.
		return getConfigStore(storeConn, connect, true);
	}

	public static ConfigStore getConfigStore(ConfigStoreConnection storeConn,
			boolean connect, boolean preserveCache) throws Exception
	{
		ConfigStore configStore = new ServerConfigStore();
		try
		{
			// When connect is false, both storeConn and preserveCache are ignored and a bare,
			// unconnected store is returned.
			if (connect)
			{
				configStore.connect(storeConn, preserveCache);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return configStore;
	}
}
