/*
 * Tracks which application server type the deployment uses in two places: the DeploymentConfig
 * held by the SiteManager's SystemManager, and a small JSON file in the local etc directory.
 * saveAppServerInfoInConfigStore picks the type from the config store's deployment config and
 * system properties, and saveAppServerInfoLocalMachine copies the current type into the file. The
 * getters read it back from either place, and one method deletes the file. Errors are logged at
 * debug level and, except in the delete and reinitialize methods, rethrown as AdminException.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AppServerUtil {

    public static final String APP_SERVER = "appServer";
    public static final String APP_SERVER_OPTIMIZED = "Rediscovery";
    public static final String APP_SERVER_LEGACY = "Geronimo";
    private static final String appServerKey = decode("");
    /**
     * Several entries repeat one encoded literal: indices 0, 8 and 11 match, so the save, get and
     * delete methods all use the same file name; 1, 2 and 9 match, so the JSON field and the
     * system property key are the same; 3, 4 and 6 match; 5, 7 and 10 match.
     */
    private static final String[] keys = {
        decode("\121\147\131\075\160\102\141\114\074\073\132\144\106\040"), decode("\121\147\131\035\160\102\141\114\074"), decode("\121\147\131\035\160\102\141\114\074"), decode("\167\162\133\041\173\131\172\106"),
        decode("\167\162\133\041\173\131\172\106"), decode("\142\162\115\047\146\123\170\137\053\147\111"), decode("\167\162\133\041\173\131\172\106"), decode("\142\162\115\047\146\123\170\137\053\147\111"),
        decode("\121\147\131\075\160\102\141\114\074\073\132\144\106\040"), decode("\121\147\131\035\160\102\141\114\074"), decode("\142\162\115\047\146\123\170\137\053\147\111"), decode("\121\147\131\075\160\102\141\114\074\073\132\144\106\040")};
    private static Logger logger =
            LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    // Decodes a string stored XOR-encoded with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void saveAppServerInfoLocalMachine()
            throws AdminException {
        try {
            // With no config store nothing is written, and any existing file is left as it is.
            if (ConfigStoreFactory.getConfigStore() != null) {
                SiteManager site = SiteManager.getInstance();
                SystemManager sysMgr = site.getSystemManager();
                DeploymentConfig depConfig = sysMgr.getDeploymentConfig();
                if (depConfig != null) {
                    String appServerType = depConfig.getAppServer();
                    String filepath = PathFinder.getEtcDir(false) + File.separator + keys[0];
                    if (StringUtils.isBlank(filepath)) {
                        return;
                    }

                    JSONObject obj = new JSONObject();
                    // The file holds a one-field JSON object whose single value is the type read
                    // from the deployment config.
                    obj.put(keys[1], appServerType);
                    FileUtil.writeStringToFile(filepath, obj.toString(), true);
                }
            }
        } catch (Exception e) {
            // The cause is logged at debug only; callers see just the
            // FAILED_TO_CONFIGURE_APP_SERVER code.
            logger.debug(e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
        }

    }

    public static void saveAppServerInfoInConfigStore()
            throws AdminException {

        try {
            ConfigStore configStore = ConfigStoreFactory.getConfigStore();
            SiteManager site = SiteManager.getInstance();
            SystemManager sysMgr = site.getSystemManager();
            // depConfig comes from the SystemManager and is the object updated and saved; dc from
            // the config store only decides isOptimized.
            DeploymentConfig depConfig = sysMgr.getDeploymentConfig();
            if (configStore != null) {
                DeploymentConfig dc = configStore.getDeploymentConfig();
                // Optimized is assumed when the config store has no deployment config
                boolean isOptimized = true;
                if (dc != null) {
                    isOptimized = dc.optimizedClusterEnabled();
                }
                String appServerType = null;
                // A failure reading system properties is ignored and leaves appServerType null,
                // which the checks below treat like an empty value.
                try {
                    SystemProperties props = configStore.getSystemProperties();
                    if (props != null) {
                        appServerType = props.optString(keys[2], StringUtils.EMPTY);
                    }
                } catch (Exception e) {
                    // ignore
                }

                // Matching is case-insensitive. Not optimized gives the keys[4] literal whatever
                // the property says. Optimized with an empty property, or one equal to the keys[7]
                // literal, gives that same literal. Optimized with the keys[6] literal keeps it.
                // Any other property value leaves the app server as it was.
                if (!isOptimized) {
                    depConfig.setAppServer(keys[4]);
                }
                else if (StringUtils.isEmpty(appServerType) || appServerType.equalsIgnoreCase(keys[7])) {
                    depConfig.setAppServer(keys[5]);
                }
                else if (appServerType != null && appServerType.equalsIgnoreCase(keys[6])) {
                    depConfig.setAppServer(keys[3]);
                }
                // Saved even when no branch above matched, writing back the unchanged config.
                sysMgr.setDeploymentConfig(depConfig);
            }
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
        }
    }

    public static String getAppServerInfoFromConfigStore()
            throws AdminException {
        String appServerType = null;

        try {
            // Returns null when there is no config store or the SystemManager has no deployment
            // config.
            if (ConfigStoreFactory.getConfigStore() != null) {
                SiteManager site = SiteManager.getInstance();
                SystemManager sysMgr = site.getSystemManager();
                DeploymentConfig depConfig = sysMgr.getDeploymentConfig();
                if (depConfig != null) {
                    appServerType = depConfig.getAppServer();
                }
            }
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
        }

        return appServerType;
    }

    public static String getAppServerInfoFromLocalMachine()
            throws AdminException {
        String appServer = null;

        try {

            // This is the same file that saveAppServerInfoLocalMachine writes and
            // deleteAppServerInfoLocalMachine removes.
            String filepath = PathFinder.getEtcDir(false) + File.separator + keys[8];

            if (StringUtils.isBlank(filepath)) {
                return appServer;
            }

            File appServerJSON = new File(filepath);

            // A missing file or blank content leaves appServer null, so the default below applies.
            if (appServerJSON.exists()) {
                String jsonText = FileUtil.readFileAsString(filepath);
                if (!StringUtils.isBlank(jsonText)) {
                    JSONObject json = new JSONObject(jsonText);
                    appServer = json.optString(keys[9]);
                }
            }


            // Only null triggers the fallback, whose literal is the one
            // saveAppServerInfoInConfigStore chooses for an optimized site with an empty property.
            if (appServer == null) {
                appServer = keys[10];
            }
        } catch (Exception e) {
            logger.debug(e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
        }

        return appServer;
    }

    public static void deleteAppServerInfoLocalMachine() {
        try {
            // The same etc-directory file that the save and get methods use.
            String filepath = PathFinder.getEtcDir(false) + File.separator + keys[11];

            if (StringUtils.isBlank(filepath)) {
                return;
            }
            File f = new File(filepath);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            // Errors are only logged at debug level and never reach the caller.
            logger.debug(e);
        }


    }

    public static void reintializeAppServer() {
        try {
            // getInstance runs before the static initialize, and an exception from either is only
            // logged at debug level.
            AppServer.getInstance();
            AppServer.initialize();
        } catch (Exception e) {
            logger.debug(e);
        }
    }
}
