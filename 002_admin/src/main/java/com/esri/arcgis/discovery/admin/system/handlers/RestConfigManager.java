package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the REST handlers of the site's machines, which cache what they answer about services, that a service changed.
 */
public class RestConfigManager {
  private static final String ADMIN_PATH = "/admin";
  private static final String CACHE_CLEAR_PATH = "/rest/admin/cache/clear";

  /**
   * Asks the REST handler of each machine of the site to drop what it keeps of the service. A machine that cannot be
   * reached is skipped: errors are logged, not reported to the caller.
   */
  public static void clearRestCache(String folderName, String serviceName, String type) {
    Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
    try {
      ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();
      Map<String, String> props = new HashMap<String, String>();
      props.put("token", AdminTokenUtil.generateAdminToken(serverMachineManager.getConfigStore()));
      props.put("folderName", folderName);
      props.put("serviceName", serviceName);
      props.put("type", type);
      for (ServerMachine serverMachine : serverMachineManager.getAllServerMachines()) {
        try {
          HttpUtil.postPropsToURL(serverMachine.getAdminURL().replace(ADMIN_PATH, CACHE_CLEAR_PATH), props, null, null);
        } catch (Exception e) {
          logger.debug(e);
        }
      }
    } catch (Exception e) {
      logger.debug(e);
    }
  }
}
