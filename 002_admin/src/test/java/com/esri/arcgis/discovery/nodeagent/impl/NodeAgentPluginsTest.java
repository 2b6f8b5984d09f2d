/*
 * Prepares a site on disk before the agent starts. This includes a copy of the bundled plugins
 * file with every syncIntervalMinutes set to 0, a verbose log configuration with one-second
 * sampling and a limit of two error reports, four error reports of different ages, a machine
 * configuration under a former name, and a service file. It then starts the node agent and waits
 * for the effects of each observer and plugin through the admin endpoint's recorded requests, the
 * config store, the statistics files, the error reports directory and the server log. After the
 * agent stops, it runs the registration observer directly on a machine whose configuration has
 * been deleted.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.plugins.ServiceInstanceMonitor;
import com.esri.arcgis.discovery.admin.plugins.VerifyMachineRegistrationObserver;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.stubs.MachineAdminEndpoint;

class NodeAgentPluginsTest {

    /**
     * The former, upper-case name; the observers must replace it with this machine's real host
     * name.
     */
    private static final String OLD_NAME = "OLD-NAME.EXAMPLE.COM";

    /**
     * Polls up to 900 times at 100 ms, about 90 seconds, and asserts one last check.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 900 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private static boolean requested(MachineAdminEndpoint admin, String path) {
        // A request counts only if its path matches exactly and it carries a non-empty token
        // parameter.
        return admin.getRequests().stream().anyMatch(r -> r.path.equals(path) && !r.params.get("token").isEmpty());
    }

    private static String serverLog() throws Exception {
        // Joins every server- file in this host's server log directory, so a code written to any
        // of the files is found.
        String text = "";
        for (File f : FileUtil.findFiles(new File(PathFinder.getDefaultLogHomeDir(), IPUtil.getFQLocalHost() + "/server"), "server-"))
            text += Files.readString(f.toPath());
        return text;
    }

    private static String instanceStats(LogConfig logConfig) throws Exception {
        String text = "";
        // Statistics are kept per host under store/, in files whose names start with
        // instance_stat_.
        for (File f : FileUtil.findFiles(new File(logConfig.getStatConfig().getStatisticsDir(), "store/" + IPUtil.getFQLocalHost()), "instance_stat_"))
            text += Files.readString(f.toPath());
        return text;
    }

    @Test
    void pluginsAndObserversLoadAndRunInTheirOrder() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        MachineAdminEndpoint admin = new MachineAdminEndpoint(0);
        String host = IPUtil.getFQLocalHost();
        File plugins = new File(PathFinder.getArcGISHomeDir(), "plugins.json");
        // The regex rewrites each "syncIntervalMinutes": "<digits>" in the bundled plugins file to
        // "0", keeping the quoted form, before writing the copy to the home directory.
        FileUtil.writeStringToFile(plugins.getPath(), new String(NodeAgent.class.getResourceAsStream(NodeAgent.PLUGINS_FILE)
                .readAllBytes()).replaceAll("\"(syncIntervalMinutes)\": \"\\d+\"", "\"$1\": \"0\""), true);
        // The property must point at the copy before the agent starts, since the agent reads
        // plugins from it.
        System.setProperty(NodeAgent.PLUGINS_PROPERTY, plugins.getPath());
        LogConfig logConfig = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
        logConfig.setLogLevel(Level.VERBOSE);
        // Two is the number of reports the assertion below expects LogFileLimiter to keep.
        logConfig.setMaxErrReportFileCount(2);
        // One-second sampling lets instance statistics appear within the test's waits.
        logConfig.getStatConfig().setSamplingInterval(1);
        FileUtil.writeStringToFile(new File(PathFinder.getEtcDir(true), NodeAgent.LOG_CONFIG_FILE).getPath(), logConfig.toJSON().toString(), true);
        File reports = new File(PathFinder.getDefaultLogHomeDir(), host + "/errorreports");
        reports.mkdirs();
        for (int i = 1; i <= 4; i++) {
            File report = new File(reports, "report" + i + ".txt");
            FileUtil.writeStringToFile(report.getPath(), "report", true);
            // Report i is made (5 - i) minutes old: report1 is 4 minutes old and report4 is 1
            // minute old, so report3 and report4 are the two newest.
            report.setLastModified(System.currentTimeMillis() - (5 - i) * 60000L);
        }
        // a site that registered this machine under its former name, with a service, and asked it to synchronize
        ServerMachineConfigurator.writeMachineConfig(new ServerMachineConfig(OLD_NAME));
        SiteManager site = SiteManager.getInstance();
        // The site is created with the endpoint's admin URL, so this machine's admin requests
        // reach the endpoint that records them.
        site.createSite(ConfigStoreFactory.getDefaultConnection(true), null, admin.getAdminURL());
        FileUtil.writeStringToFile(new File(PathFinder.getDefaultConfigStoreDir(false), "services/SampleWorldCities.MapServer.xml").getPath(),
                "<Service><ServiceName>SampleWorldCities</ServiceName><TypeName>MapServer</TypeName></Service>", true);
        // The synchronize flag is set under the old name; after the rename it must be cleared on
        // the entry under the host name.
        site.getServerMachineManager().setSynchronizeFlag(true, OLD_NAME, "test");

        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            // the observers renamed the machine and found it registered, before the plugins started
            ServerMachineManager machines = site.getServerMachineManager();
            assertNull(machines.getServerMachine(OLD_NAME));
            assertEquals(host, ServerMachineConfigurator.getServerMachineConfig().getMachineName());
            assertTrue(ConfigStoreFactory.isConnected());
            // ConfigSynchronizer asked this machine's administrator to synchronize, with an admin token
            await(() -> requested(admin, "/arcgis/admin/local/synchronizeWithSite"));
            // An exception from the lookup counts as not yet done, so polling continues.
            await(() -> {
                try {
                    return !machines.getServerMachine(host).shouldSynchronize();
                } catch (Exception e) {
                    return false;
                }
            });
            // ServiceInstanceMonitor logs, as the statistics of the Catalog (of the bundled type) once started on this
            // machine, the instances the app server runs
            site.getServiceManager().createService(Folder.ROOT, new Service("Catalog", "CatalogServer", "ArcObjects11"), false);
            site.getServiceManager().deployServicesLocal(List.of(new FQServiceName(Folder.ROOT, "Catalog", "CatalogServer")), false);
            ServiceStatInfo catalog = AppServer.getInstance().getServiceStats(Folder.ROOT, "Catalog", "CatalogServer", "admin", "admin");
            // Busy plus free is the number of running instances; deploying the Catalog must have
            // started exactly one.
            double running = catalog.getBusy() + catalog.getFree();
            assertEquals(1.0, running);
            ServiceInstanceMonitor monitor = new ServiceInstanceMonitor();
            monitor.load(new HashMap<String, String>(), new NodeAgentContext(null));
            monitor.run();
            Thread.sleep(5000); // a logger passes its statistics on at most every 5 seconds, the log service stores them each minute
            monitor.run();
            await(() -> {
                try {
                    // Running is a double, so it prints as "1.0"; the line must show the Catalog's
                    // name, one number, and then the running count twice.
                    return instanceStats(logConfig).matches("(?s).*:Catalog\\.CatalogServer,[\\d.]+," + running + "," + running + ",.*");
                } catch (Exception e) {
                    return false;
                }
            });
            // LogFileLimiter kept the two newest error reports
            await(() -> reports.list().length == 2);
            String[] kept = reports.list();
            Arrays.sort(kept);
            assertArrayEquals(new String[] { "report3.txt", "report4.txt" }, kept);
            // UlimitMonitor logged the file handles in use
            await(() -> {
                try {
                    return serverLog().contains("code=\"5602\"");
                } catch (Exception e) {
                    return false;
                }
            });
            assertFalse(serverLog().contains("code=\"5603\""));
        } finally {
            agent.stop();
            admin.stop();
            // Clearing the property keeps any later agent in this JVM from reading the test's copy
            // of the plugins file.
            System.clearProperty(NodeAgent.PLUGINS_PROPERTY);
        }
        // a machine whose configuration is gone leaves its site and still starts
        ServerMachineConfigurator.deleteMachineConfig();
        VerifyMachineRegistrationObserver verify = new VerifyMachineRegistrationObserver();
        verify.load(new HashMap<String, String>(), new NodeAgentContext(
                LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir())));
        // beforeStart returns true, so startup goes on, while the site connection is dropped.
        assertTrue(verify.beforeStart());
        assertFalse(ConfigStoreFactory.isConnected());
        verify.afterStart();
    }
}
