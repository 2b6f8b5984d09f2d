/*
 * Covers several system helpers on a site that is started once for the whole class and stopped
 * after it. The licence check must refuse the site. HttpUtil is tested against a local HTTP server
 * that echoes back the form body and query it received. Unix and Wine paths are mapped both ways.
 * The managed-file and orphan-file filters are run over a temporary folder. The GP jobs status
 * cache is read, updated and stored, then read again with and without timeouts.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.util.AGSOSUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;
import com.sun.net.httpserver.HttpServer;

/** The system helpers, and the licence check of the started site. */
class SystemHelpersTest {

    private static NodeAgent agent;

    @BeforeAll
    static void startSite() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        agent = new NodeAgent();
        agent.start();
    }

    @AfterAll
    static void stopSite() throws Exception {
        agent.stop();
    }

    @Test
    void theLicenceCheckRefusesASiteThatHoldsNoLicence() {
        assertThrows(AdminException.class, () -> LicenseManager.getInstance().checkLicense());
    }

    @Test
    void httpUtilPostsAFormAndReadsTheJsonAnswer() throws Exception {
        // Port 0 lets the system choose a free port, which the test reads back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoes the request body under "form" and the raw query under "query". When there is
            // no query, getRawQuery is null and the string "null" is inserted.
            byte[] body = ("{\"form\":\"" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\",\"query\":\""
                    + exchange.getRequestURI().getRawQuery() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The response length must be set before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Map<String, String> props = new HashMap<String, String>();
            props.put("name", "server");
            JSONObject answer = HttpUtil.postPropsToURL("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", props, null, null);
            assertTrue(answer.getString("form").contains("name=server"));
            // the other post and the get send their parameters with f=json
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // The cast selects the overload that takes a Map; the form it sends must contain
            // f=json.
            assertTrue(HttpUtil.postPropsToURL(url, new HashMap<String, String>(Map.of("name", "server")), (Map<String, String>) null).getString("form").contains("f=json"));
            String query = new JSONObject(new String(HttpUtil.getFromURL(url, new HashMap<String, String>(Map.of("name", "server")), null, null).readAllBytes(),
                    StandardCharsets.UTF_8)).getString("query");
            assertTrue(query.contains("name=server") && query.contains("f=json"), query);
            // the JSON get sends the given parameters
            assertEquals("name=server", HttpUtil.getFromURL(url, List.of(new BasicNameValuePair("name", "server")), null).getString("query"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void agsOSUtilMapsUnixPathsToWineAndBack() {
        // "/srv/arcgis/out.png" maps to "Z:\srv\arcgis\out.png", with a Z: prefix and backslashes
        // instead of slashes; toNativePath maps it back.
        assertEquals("Z:\\srv\\arcgis\\out.png", AGSOSUtil.unixToWinePath("/srv/arcgis/out.png"));
        assertEquals("/srv/arcgis/out.png", AGSOSUtil.toNativePath("Z:\\srv\\arcgis\\out.png"));
    }

    @Test
    void theFileFiltersPickTheirFiles(@TempDir Path dir) throws Exception {
        for (String name : new String[] { "a.xml", "a.xml.lock", "b.xml.lock", "jobsstatus.dat", "out.png" })
            Files.createFile(dir.resolve(name));
        // The managed filter accepts the folder itself and out.png, and rejects the lock file and
        // jobsstatus.dat.
        ManagedFileFilter managed = new ManagedFileFilter(new SystemManager());
        assertTrue(managed.accept(dir.toFile()));
        assertTrue(managed.accept(dir.resolve("out.png").toFile()));
        assertFalse(managed.accept(dir.resolve("a.xml.lock").toFile()));
        assertFalse(managed.accept(dir.resolve("jobsstatus.dat").toFile()));

        // the orphan filter picks nothing and deletes the lock files whose data file is gone
        assertEquals(0, dir.toFile().listFiles(new OrphanFileFilter(new ServerDirectoryCleaner())).length);
        assertTrue(Files.exists(dir.resolve("a.xml.lock")));
        assertFalse(Files.exists(dir.resolve("b.xml.lock")));
    }

    @Test
    void gpJobsCleanerStatusCacheKeepsTheJobStatesAcrossStores(@TempDir Path serviceDir) throws Exception {
        Files.createDirectories(serviceDir.resolve("job1"));
        Files.write(serviceDir.resolve("job1").resolve("status.dat"), new byte[] { 4, 0, 0, 0 });
        // A cache over the service folder, built with the two values 60000.
        GPJobsCleanerStatusCache cache = new GPJobsCleanerStatusCache(serviceDir.toFile(), 60000, 60000);
        assertEquals(4, cache.getStatus("job1"));
        // A job with no folder is reported as INVALID.
        assertEquals(GPJobsCleanerStatusCache.INVALID, cache.getStatus("job2"));
        cache.markFailed("job1");
        cache.store();

        // A second cache with the same values still reports 4 for job1 after the store, and the
        // first cache does not treat job1 as expired.
        assertEquals(4, new GPJobsCleanerStatusCache(serviceDir.toFile(), 60000, 60000).getStatus("job1"));
        assertFalse(cache.isJobExpired("job1"));
        // without a timeout the entry is stale: the job's status file is read again, failed now
        GPJobsCleanerStatusCache expiring = new GPJobsCleanerStatusCache(serviceDir.toFile(), 0, 0);
        // Lets a few milliseconds pass after the zero-valued cache is built, so its entry for job1
        // counts as old.
        Thread.sleep(5);
        assertEquals(5, expiring.getStatus("job1"));
        assertTrue(expiring.isJobExpired("job1"));
        // After that read, the status file on disk holds what the cache now reports.
        assertArrayEquals(new byte[] { 5, 0, 0, 0 }, Files.readAllBytes(serviceDir.resolve("job1").resolve("status.dat")));
    }
}
