/*
 * Checks metrics from definition to report. A node agent runs, and a stub machine admin endpoint
 * is registered as a second machine, GIS2, so requests sent to machines can be inspected.
 * Statistics for one service are written straight into a store under a temporary folder, and the
 * reports built from them are checked bin by bin. Renames, refusals and their error messages are
 * checked too.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.stubs.MachineAdminEndpoint;

class MetricManagerTest {

    /**
     * The resource named in every metric query, and the key under which report-data holds that
     * resource's bins.
     */
    private static final String RESOURCE = "services/Maps/Roads.MapServer";

    /**
     * Builds a metric over the last day for the one resource. When no metrics are named,
     * RequestCount is used.
     */
    private static Metric metric(String name, String... metrics) {
        return Metric.fromJSONString("{\"reportname\":\"" + name + "\",\"since\":\"LAST_DAY\",\"queries\":[{\"resourceURIs\":[\""
                + RESOURCE + "\"],\"metrics\":" + new JSONArray(List.of(metrics.length == 0 ? new String[] { "RequestCount" } : metrics)) + "}]}");
    }

    @Test
    void metricIsDefinedRenamedAndReportedFromTheStatisticsFiles(@TempDir Path dir) throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        // The endpoint's admin URL serves both as the agent's admin URL and as the address of
        // machine GIS2.
        MachineAdminEndpoint admin = new MachineAdminEndpoint(0);
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, admin.getAdminURL());
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            SiteManager site = SiteManager.getInstance();
            site.getConfigStore().putServerMachine(new ServerMachine("GIS2", admin.getAdminURL(), new ServerMachineConfig("GIS2")));
            MetricManager metrics = site.getMetricManager();

            StatConfig statConfig = StatConfig.defaultStatConfig(dir.toString());
            statConfig.setSamplingInterval(5);
            metrics.updateStatConfig(statConfig);
            // The last request the endpoint received must be the statistics update, carrying the
            // new sampling interval of 5.
            MachineAdminEndpoint.Request update = admin.getRequests().get(admin.getRequests().size() - 1);
            assertEquals("/arcgis/admin/local/updateStats", update.path);
            assertEquals(5, StatConfig.fromJSONObject(update.params.get("statConfig")).getSamplingInterval());

            // Two requests with response times 0.5 and 1.5 give an average of 1.0 and a maximum of
            // 1.5. Running instances of 2 and 3 give an average of 2.5 and a maximum of 3. All of
            // it is written as one sample ten minutes (600000 ms) in the past.
            ServiceStatistics stats = new ServiceStatistics("Maps/Roads.MapServer");
            stats.receievedRequest();
            stats.receievedRequest();
            stats.addResponseTime(0.5);
            stats.addResponseTime(1.5);
            stats.addRunningInstances(2);
            stats.addRunningInstances(3);
            stats.serviceCreated();
            new StatisticsStore(dir.resolve("store").toString()).getWriter().write(System.currentTimeMillis() - 600000L, List.of(stats));

            metrics.addMetric(metric("roads"));
            // A rename replaces the old name rather than adding a metric, so the count stays at 1.
            metrics.updateMetric(metrics.getMetric("roads"), metric("roadsDaily"));
            assertNull(metrics.getMetric("roads"));
            assertEquals(1, metrics.getAllMetrics().length);
            // a rename to another metric's name is refused, and both metrics stay
            metrics.addMetric(metric("other", "ServiceCreated"));
            assertEquals("The metric 'roadsDaily' already exists.", assertThrows(AdminException.class,
                    () -> metrics.updateMetric(metrics.getMetric("other"), metric("roadsDaily"))).getCause().getMessage());
            assertEquals(2, metrics.getAllMetrics().length);
            metrics.deleteMetric("other");

            // A day of data in 48 bins makes each bin 30 minutes wide. The sample lies in a single
            // bin, so exactly one bin may be non-null.
            JSONObject report = metrics.getMetricReport(metrics.getMetric("roadsDaily"), new Filter("{}")).toJSON();
            assertEquals("roadsDaily", report.getString("reportname"));
            JSONArray bins = report.getJSONObject("report-data").getJSONArray(RESOURCE);
            assertEquals(48, bins.length());
            JSONObject reported = null;
            for (int i = 0; i < bins.length(); i++)
                if (!bins.isNull(i)) {
                    assertNull(reported);
                    reported = bins.getJSONObject(i);
                }
            assertEquals(2, reported.getInt("requestsReceived"));
            JSONObject responseTime = reported.getJSONObject("responseTime");
            assertEquals(2, responseTime.getInt("count"));
            assertEquals(1.0, responseTime.getDouble("avg"));
            assertEquals(1.5, responseTime.getDouble("max"));

            // the running-instance maximum: one bin over the whole span, with the creations; alone in its metric
            report = metrics.getMetricReport(metric("max", "ServiceRunningInstancesMax"), new Filter("{}")).toJSON();
            bins = report.getJSONObject("report-data").getJSONArray(RESOURCE);
            // The maximum gives one bin of 3.0 and, although not asked for, a lifecycle entry of
            // type 1 for the service's creation.
            assertEquals(1, bins.length());
            assertEquals(3.0, bins.getJSONObject(0).getJSONObject("runningInstances").getDouble("max"));
            assertEquals(1, report.getJSONObject("lifecycle").getJSONArray(RESOURCE).getJSONObject(0).getInt("type"));
            report = metrics.getMetricReport(metric("running", "ServiceRunningInstances", "ServiceCreated"), new Filter("{}")).toJSON();
            bins = report.getJSONObject("report-data").getJSONArray(RESOURCE);
            assertEquals(48, bins.length());
            // The sample from ten minutes ago falls in the last bin, index 47, with an average of
            // (2 + 3) / 2 = 2.5.
            assertEquals(2.5, bins.getJSONObject(47).getJSONObject("runningInstances").getDouble("avg"));
            assertEquals(1, report.getJSONObject("lifecycle").getJSONArray(RESOURCE).length());
            // refusals say what is wrong
            Metric unknownSince = metric("unknownSince");
            // An unknown since is refused only when the report is gathered, with the cause's
            // message after the wrapping prefix.
            unknownSince.setSince("NEXT_DAY");
            assertTrue(assertThrows(AdminException.class, () -> metrics.getMetricReport(unknownSince, new Filter("{}"))).getMessage()
                    .startsWith("Failed to gather the data of the metric's report. com.esri.arcgis.discovery.admin.AdminException: The metric 'unknownSince' has an unknown since; it must be LAST_HOUR"));
            assertTrue(assertThrows(AdminException.class, () -> metrics.getMetricReport(metric("both", "ServiceRunningInstancesMax", "RequestCount"), new Filter("{}")))
                    .getMessage().contains("AdminException: ServiceRunningInstancesMax cannot be combined with other metrics in one report."));
        } finally {
            // The agent and the stub endpoint are stopped even when an assertion fails.
            agent.stop();
            admin.stop();
        }
    }
}
