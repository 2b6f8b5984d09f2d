/*
 * Starts a node agent on an emptied home directory and checks how AppServerUtil chooses between
 * the optimized and the legacy app server. The choice is saved to the config store and to the
 * local machine, read back, and applied by reinitializing the app server. Missing or unreadable
 * system properties fall back to optimized, and a deployment config with optimizedCluster false
 * gives legacy. Afterwards ArcSOC processes are killed, and a pid file left by a process that has
 * already ended must be removed as well.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;

class AppServerUtilTest {

    @Test
    void appServerTypeIsWrittenToTheSiteAndTheMachineAndPicksTheAppServer() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            // a site without deployment settings runs the optimized app server
            AppServerUtil.saveAppServerInfoInConfigStore();
            assertEquals(AppServerUtil.APP_SERVER_OPTIMIZED, AppServerUtil.getAppServerInfoFromConfigStore());
            AppServerUtil.reintializeAppServer();
            assertFalse(AppServer.isAppServerGeronimo());
            // and so does one whose system properties cannot be read
            File properties = new File(PathFinder.getDefaultConfigStoreDir(false), "system/properties.json");
            // A lone brace is JSON that cannot be parsed; saving must still store the optimized
            // type rather than fail.
            FileUtils.writeStringToFile(properties, "{", StandardCharsets.UTF_8);
            AppServerUtil.saveAppServerInfoInConfigStore();
            assertEquals(AppServerUtil.APP_SERVER_OPTIMIZED, AppServerUtil.getAppServerInfoFromConfigStore());
            // The broken file is removed so that the deployment config set next is read normally.
            properties.delete();

            // clusters that are not optimized run the legacy one
            SiteManager.getInstance().getSystemManager().setDeploymentConfig(
                    DeploymentConfig.fromJSON(new JSONObject().put("optimizedCluster", false)));
            AppServerUtil.saveAppServerInfoInConfigStore();
            // The choice is also saved on the local machine, and the local read below checks it.
            AppServerUtil.saveAppServerInfoLocalMachine();
            assertEquals(AppServerUtil.APP_SERVER_LEGACY, AppServerUtil.getAppServerInfoFromLocalMachine());
            AppServerUtil.reintializeAppServer();
            assertTrue(AppServer.isAppServerGeronimo());

            AppServerUtil.deleteAppServerInfoLocalMachine();
            // Once the local record is deleted, reading it falls back to optimized.
            assertEquals(AppServerUtil.APP_SERVER_OPTIMIZED, AppServerUtil.getAppServerInfoFromLocalMachine());
        } finally {
            agent.stop();
            // the legacy app server now handed out does not know the instances the first one started
            new ArcSOCManager().killArcSOCProcesses(5);
        }
        // the pid file that an ArcSOC which has already ended left behind goes too
        Process ended = new ProcessBuilder("true").start();
        ended.waitFor();
        File pidFile = new File(PathFinder.getPidsDir(true), ended.pid() + ".pid");
        assertTrue(pidFile.createNewFile());
        new ArcSOCManager().killArcSOCProcesses(5);
        assertFalse(pidFile.exists());
    }
}
