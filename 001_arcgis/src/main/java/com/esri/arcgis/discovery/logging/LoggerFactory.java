package com.esri.arcgis.discovery.logging;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class LoggerFactory.
 */
public class LoggerFactory {

    public static final String ADMIN_LOGGER = "Admin";
    
    public static final String REST_LOGGER = "Rest";
    
    public static final String SOAP_LOGGER = "Soap";
    
    public static final String SERVER_LOGGER = "Server";
    
    public static final String DATA_STORE_LOGGER = "Data Store";

    public static final String FEATURE_SERVER = "FeatureServer";
    
    public static final String PORTAL_LOGGER = "Portal";
    
    public static final String PORTAL_ADMIN_LOGGER = "Portal Admin";
    
    public static final String PORTAL_SHARING_LOGGER = "Sharing";
    
    public static final String PORTAL_INDEXER_LOGGER = "Indexer";
    
    public static final String ENTERPRISE_ADMIN_LOGGER = "EnterpriseAdmin";
    
    private static final ConcurrentHashMap<String, Logger> loggerCache;
    
    /** Strings decoded once at class load. */
    private static final String[] strings;

    static {
        String[] encoded = new String[] { "\133\120\076\130", "\130\120\055\134\002\144\037\036\114\016\141\121", "\130\120\055\134\002\144", "\101\121\073\115\033\155\115", "\133\127\076\132\012\146\130", "", "\133\132\055\136\006\172", "\116\132\076\134\026\172\132\014\115\021\176\132\055", "\116\132\076\134\026\172\132\014\115\021\176\132\055", "\111\133\062\101\015", "\132\132\054\134", "\115\121\053\115\021\170\115\066\133\006\111\133\062\101\015" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        loggerCache = new ConcurrentHashMap<String, Logger>();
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
                    key = 8;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
	 * Gets the portal logger.
	 * 
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param etcDir
	 *            the etc dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @return the portal logger
	 */
	public static Logger getPortalLogger(String defaultLogHomeDir,
			String etcDir, String defaultStatsDir) {
		return getLogger(strings[2], defaultLogHomeDir, etcDir,
				defaultStatsDir);
	}

    /**
	 * Gets the portal admin logger.
	 * 
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param etcDir
	 *            the etc dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @return the portal admin logger
	 */
	public static Logger getPortalAdminLogger(String defaultLogHomeDir,
			String etcDir, String defaultStatsDir) {
		return getLogger(strings[1], defaultLogHomeDir, etcDir,
				defaultStatsDir);
	}
	
	public static Logger getPortalSharingLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(strings[4], defaultLogHomeDir, etcDir, defaultStatsDir);
	}	
		
	public static Logger getPortalIndexerLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
		return getLogger(strings[3], defaultLogHomeDir, etcDir, defaultStatsDir);
	}

    /**
	 * Gets the admin logger.
	 * 
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param etcDir
	 *            the etc dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @return the admin logger
	 */
	public static Logger getAdminLogger(String defaultLogHomeDir,
			String etcDir, String defaultStatsDir) {
		return getLogger(strings[9], defaultLogHomeDir, etcDir,
				defaultStatsDir);
	}

    /**
	 * Gets the rest logger.
	 * 
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param etcDir
	 *            the etc dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @return the rest logger
	 */
	public static Logger getRestLogger(String defaultLogHomeDir, String etcDir,
			String defaultStatsDir) {
		return getLogger(strings[10], defaultLogHomeDir, etcDir,
				defaultStatsDir);
	}

    /**
	 * Gets the soap logger.
	 * 
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param etcDir
	 *            the etc dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @return the soap logger
	 */
	public static Logger getSoapLogger(String defaultLogHomeDir, String etcDir,
			String defaultStatsDir) {
		return getLogger(strings[0], defaultLogHomeDir, etcDir,
				defaultStatsDir);
	}

    /**
	 * Gets the server logger.
	 * 
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param etcDir
	 *            the etc dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @return the server logger
	 */
	public static Logger getServerLogger(String defaultLogHomeDir,
			String etcDir, String defaultStatsDir) {
		return getLogger(strings[6], defaultLogHomeDir, etcDir,
				defaultStatsDir);
	}
	
	public static Logger getEnterpriseAdminLogger(String defaultLogHomeDir,
			String etcDir, String defaultStatsDir) {
		return getLogger(strings[11], defaultLogHomeDir, etcDir,
				defaultStatsDir);
	}

	/**
	 * Gets the logger.
	 * 
	 * @param name
	 *            the name
	 * @param defaultLogHomeDir
	 *            the default log home dir
	 * @param etcDir
	 *            the etc dir
	 * @param defaultStatsDir
	 *            the default stats dir
	 * @return the logger
	 */
	public static Logger getLogger(String name, String defaultLogHomeDir,
			String etcDir, String defaultStatsDir) {
		String loggerName = normalizeName(name);
		if (loggerCache.containsKey(loggerName)
				&& loggerCache.get(loggerName) != null) {
			Logger cached = loggerCache.get(loggerName);
			if (cached != null)
				return cached;
		}

		if (defaultLogHomeDir == null || etcDir == null)
			throw new RuntimeException(strings[5]);
			
		Logger logger = new Logger(loggerName, defaultLogHomeDir, etcDir, defaultStatsDir);
		loggerCache.put(loggerName, logger);
		return logger;
	}

	/**
	 * Normalize name.
	 * 
	 * @param name
	 *            the name
	 * @return the string
	 */
	private static String normalizeName(String name) {
		if (name.endsWith(strings[8]))
			return strings[7];
		return name;
	}
}
