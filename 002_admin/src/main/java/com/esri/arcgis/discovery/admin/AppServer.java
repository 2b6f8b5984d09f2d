package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.rediscovery.actors.RediscoveryAppServer;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AppServerUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AppServer {
 
  protected static final String CLASS_GP_JOB_EXECUTOR_MDB = decode("");
  protected static final String CLASS_GP_SERVER_SYNC_BEAN = decode("");
  protected static final String CLASS_GENERIC_SERVER_BEAN = decode("");
  protected static final String CLASS_GP_JOB_EXECUTOR_SINGLETON = decode("");
  protected static final String CLASS_GP_SERVER_BEAN = decode("");
  private static final String[] serviceClassNames = new String[]{decode(""), decode(""), decode("")};
  protected static Object lock = new Object();
  protected static AppServer appServer = null;

  public volatile boolean runningInTestMode = false;

  // Strings are stored masked with a five-value XOR key.
  private static String decode(String value) {
    int[] key = {111, 39, 99, 39, 6};
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }

  public static class AppServerHolder {
    private final static String geronimoServerName = decode("\070\041\120\112\024\026\051\115");
    protected static AppServer INSTANCE = null;
    protected static boolean isAppServerGeronimo = false;

    private static Logger logger=LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    static { init(); };

    public static void init() {
      try {
        if (!SiteManager.getInstance().isSiteReady()) {
            // Don't initialize into Geronimo instance until site has been configured.
            INSTANCE = new RediscoveryAppServer();
            isAppServerGeronimo = false;
            return;
        } 
        String appServerTypeStr = AppServerUtil.getAppServerInfoFromConfigStore();
        if (!StringUtils.isBlank(appServerTypeStr) && appServerTypeStr.equalsIgnoreCase(geronimoServerName)) {
             INSTANCE = new GeronimoAppServer();
             isAppServerGeronimo = true;
        } else {
             INSTANCE = new RediscoveryAppServer();
             isAppServerGeronimo = false;
        }
      }
      catch(Exception ignored) {
        logger.debug(ignored);
        INSTANCE = new RediscoveryAppServer();
        isAppServerGeronimo = false;
      }
    }

    // Strings are stored masked with a five-value XOR key.
    private static String decode(String value) {
      int[] key = {127, 68, 34, 37, 122};
      char[] chars = value.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ key[i % 5]);
      }
      return new String(chars).intern();
    }
  }

  public static AppServer getInstance() throws Exception {
     return AppServerHolder.INSTANCE;
  }

  public static boolean isAppServerGeronimo() {
    return AppServerHolder.isAppServerGeronimo;
  }

  public static void initialize() {
    AppServerHolder.init();
  }

  public abstract Set<String> getAllPortNames();

  public abstract Map<String, Integer> assignPorts(Map<String, Integer> portMap, int httpPort, int securePort) throws Exception;

  public abstract void configure(ServerMachineConfig serverMachineConfig, String cfgfile, String keystoreTemplateFile) throws Exception;

  public abstract void setupSecurity(String cfgfile, String targetMachineRootDir) throws Exception;

  public abstract Properties  getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception;

  public abstract void joinCluster(Cluster cluster, ServerMachineConfig[] serverMachineConfigs, String cfgfile, String keystoreTemplateFile) throws Exception;

  public abstract void delete(String appServerCfgPath, String site) throws Exception;

  public abstract void start(String appServerCfgPath, String site, long timeToStopInMillis) throws Exception;

  public abstract void stop(String appServerCfgPath, String site, long timeToStopInMillis) throws Exception;

  public abstract boolean isStarted(String appServerCfgPath, String site) throws Exception;

  public abstract boolean isStartedOnMachine(String appServerCfgPath, String site, ServerMachineConfig machine) throws Exception;

  public abstract byte[] createServiceArchive(String site, Service service) throws Exception;

  public abstract void deployService(String serviceName, String logicalClusterName, String gpServerJndiPrefix, InputStream carbuffer,
                                    boolean allowSyncImportSameTypeService) throws Exception;

  public abstract void undeployService(String uniqueServiceName, String jndiPath, String site) throws Exception;

  public abstract int isServiceStarted(String type, String siteName, String logicalClusterName, String applicationName, String logPrefix) throws Exception;

  public abstract int isServiceStartedOnMachine(String type, String siteName, String logicalClusterName, String applicationName, String logPrefix, ServerMachineConfig machine)
                                   throws Exception;

  public abstract ServiceStatInfo getServiceStats(String type, String siteName, String logicalClusterName, String serviceName, String logPrefixName) throws Exception;

  public abstract ServiceStatInfo getServiceStatsOnMachine(String type, String siteName, String logicalClusterName, String serviceName, String logPrefixName, ServerMachineConfig machine) throws Exception;

  public abstract void cleanAllServices(String siteName, String logName) throws Exception;

  public abstract Response handleRequest(String jndi, String logPrefixName, String registrarJNDIPath, Request request) throws Exception;
  
  public abstract Response handleRequestNoWait(String jndi, String logPrefixName, String registrarJNDIPath, Request request) throws Exception;

  public abstract Response handleCatalogRequest(Request request) throws Exception;

  public abstract void initializeAllServices() throws Exception;

  protected static String getClassNameForServiceType(Service service) {
    Args.checkForNull(new Object[]{ service });

    if (service.getType().equalsIgnoreCase(serviceClassNames[2])) { 
      return serviceClassNames[0];
    }
    return serviceClassNames[1];
  }
}
