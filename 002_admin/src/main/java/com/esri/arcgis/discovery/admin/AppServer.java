/*
 * Defines the operations an application-server back end must provide: port assignment,
 * configuration, security, clustering, start and stop, service deployment and statistics, and
 * request dispatch. The nested holder picks the concrete back end when it is first loaded and
 * again on each initialize call. It uses RediscoveryAppServer until the site is ready,
 * GeronimoAppServer when the config store names that type, and RediscoveryAppServer otherwise or
 * on any error. getInstance and isAppServerGeronimo only read the fields the holder last set.
 * Service class names are kept masked and resolved for subclasses by getClassNameForServiceType.
 */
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
 
  /**
   * Masked with this class's own key, which differs from the holder's key, so each string must be
   * unmasked by the decode of the class that holds it.
   */
  protected static final String CLASS_GP_JOB_EXECUTOR_MDB = decode("");
  protected static final String CLASS_GP_SERVER_SYNC_BEAN = decode("");
  protected static final String CLASS_GENERIC_SERVER_BEAN = decode("");
  protected static final String CLASS_GP_JOB_EXECUTOR_SINGLETON = decode("");
  protected static final String CLASS_GP_SERVER_BEAN = decode("");
  /**
   * Only index 2 is compared against a service type; indexes 0 and 1 are the values
   * getClassNameForServiceType returns.
   */
  private static final String[] serviceClassNames = new String[]{decode(""), decode(""), decode("")};
  /**
   * Shared by all subclasses because it is static; nothing in this class synchronizes on it.
   */
  protected static Object lock = new Object();
  protected static AppServer appServer = null;

  /**
   * Being volatile, a change made by one thread is seen by others without locking.
   */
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
    /**
     * Compared case-insensitively with the server type read from the config store.
     */
    private final static String geronimoServerName = decode("\070\041\120\112\024\026\051\115");
    protected static AppServer INSTANCE = null;
    protected static boolean isAppServerGeronimo = false;

    /**
     * Declared before the static block, so it is already created when init's catch block logs.
     */
    private static Logger logger=LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    static { init(); };

    /**
     * Every path sets INSTANCE and isAppServerGeronimo together, so isAppServerGeronimo is true
     * only when INSTANCE is a GeronimoAppServer.
     */
    public static void init() {
      try {
        if (!SiteManager.getInstance().isSiteReady()) {
            // Don't initialize into Geronimo instance until site has been configured.
            INSTANCE = new RediscoveryAppServer();
            isAppServerGeronimo = false;
            return;
        } 
        // Reached only after the site is ready, so the config store is read only then.
        String appServerTypeStr = AppServerUtil.getAppServerInfoFromConfigStore();
        // isBlank is true for null, empty or whitespace-only values, so equalsIgnoreCase is never
        // called on null and a blank value falls back to RediscoveryAppServer.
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

  /**
   * Referencing the holder triggers its static init on first use, so this returns whichever
   * instance init chose most recently; the declared Exception is never thrown by this body.
   */
  public static AppServer getInstance() throws Exception {
     return AppServerHolder.INSTANCE;
  }

  public static boolean isAppServerGeronimo() {
    return AppServerHolder.isAppServerGeronimo;
  }

  /**
   * Running the selection again replaces INSTANCE, so calling it after the site becomes ready can
   * switch the back end from RediscoveryAppServer to GeronimoAppServer.
   */
  public static void initialize() {
    AppServerHolder.init();
  }

  public abstract Set<String> getAllPortNames();

  public abstract Map<String, Integer> assignPorts(Map<String, Integer> ports, int lowerBound, int upperBound) throws Exception;

  public abstract void configure(ServerMachineConfig machine, String username, String password) throws Exception;

  public abstract void setupSecurity(String username, String password) throws Exception;

  public abstract Properties  getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception;

  public abstract void joinCluster(Cluster cluster, ServerMachineConfig[] machines, String username, String password) throws Exception;

  public abstract void delete(String username, String password) throws Exception;

  public abstract void start(String username, String password, long waitTimeInMins) throws Exception;

  public abstract void stop(String username, String password, long waitTimeInMins) throws Exception;

  public abstract boolean isStarted(String username, String password) throws Exception;

  public abstract boolean isStartedOnMachine(String username, String password, ServerMachineConfig machine) throws Exception;

  public abstract byte[] createServiceArchive(String folderName, Service service) throws Exception;

  public abstract void deployService(String folderName, String serviceName, String serviceType, InputStream archiveStream,
                                    boolean overwrite) throws Exception;

  public abstract void undeployService(String folderName, String serviceName, String serviceType) throws Exception;

  public abstract int isServiceStarted(String folderName, String serviceName, String serviceType, String username, String password) throws Exception;

  public abstract int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String username, String password, ServerMachineConfig machine)
                                   throws Exception;

  public abstract ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String username, String password) throws Exception;

  public abstract ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String username, String password, ServerMachineConfig machine) throws Exception;

  public abstract void cleanAllServices(String username, String password) throws Exception;

  public abstract Response handleRequest(String folderName, String serviceName, String serviceType, Request request) throws Exception;
  
  public abstract Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request) throws Exception;

  public abstract Response handleCatalogRequest(Request request) throws Exception;

  public abstract void initializeAllServices() throws Exception;

  /**
   * The service is passed to Args.checkForNull first; its type is then matched ignoring case
   * against serviceClassNames[2], so a match in any letter case returns serviceClassNames[0] and
   * every other type returns serviceClassNames[1].
   */
  protected static String getClassNameForServiceType(Service service) {
    Args.checkForNull(new Object[]{ service });

    if (service.getType().equalsIgnoreCase(serviceClassNames[2])) { 
      return serviceClassNames[0];
    }
    return serviceClassNames[1];
  }
}
