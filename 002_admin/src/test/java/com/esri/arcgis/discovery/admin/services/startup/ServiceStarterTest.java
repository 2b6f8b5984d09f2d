/*
 * Starts an agent with an ArcObjects types file that names two service types: the test's echo
 * server object and a class that does not exist. It then drives ServiceStarter. A stopped Echo
 * service in the default cluster starts on the local host. Its configured state becomes STARTED,
 * no startup report stays active, and a binary request through AppServer is answered with the
 * service's greeting. A service with no cluster is refused when the starter is built, and the type
 * with the missing class fails in under two minutes.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.rediscovery.actors.EchoServerObject;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class ServiceStarterTest {

    @Test
    void serviceStartsOnItsClustersMachineWithItsStartupReport() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        // The types file is written before the agent starts and before any service of these types
        // is stored.
        Path types = Files.createDirectories(Path.of(PathFinder.getEtcDir(false), "types"));
        // Each CLSID element holds a Java class name here: EchoServer maps to the echo object, and
        // BrokenServer to a class that cannot be loaded.
        Files.writeString(types.resolve("ArcObjects.xml"), "<Provider><Name>ArcObjects</Name><ServiceType><Name>EchoServer</Name><CLSID>"
                + EchoServerObject.class.getName() + "</CLSID></ServiceType><ServiceType><Name>BrokenServer</Name><CLSID>no.such.ServerObject"
                + "</CLSID></ServiceType></Provider>");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            ConfigStore store = SiteManager.getInstance().getConfigStore();
            Service echo = new Service("Echo", "EchoServer", "ArcObjects");
            echo.setJsonProperties(new JSONObject().put("greeting", "hello"));
            echo.setConfiguredState(State.STOPPED);
            echo.setClusterName("default");
            store.putService(Folder.ROOT, echo);

            // The starter names the service by folder, service name and type. It is built after
            // putService, since construction already looks at the stored service, as the
            // no-cluster case shows.
            ServiceStarter starter = new ServiceStarter(new FQServiceName(Folder.ROOT, "Echo", "EchoServer"));
            starter.call();
            // The startup result is kept per machine, here keyed by the local fully qualified host
            // name.
            assertEquals(ServiceStartupState.STARTED, starter.getStartupResult().getState(IPUtil.getFQLocalHost()));
            assertEquals(State.STARTED, store.getService(Folder.ROOT, "Echo", "EchoServer").getConfiguredState());
            // Once the start ends, no startup report for this service and host is left active.
            assertFalse(store.isServiceStartupReportsActive(Folder.ROOT, "Echo", "EchoServer", IPUtil.getFQLocalHost()));
            BinaryRequest request = new BinaryRequest(RequestTarget.SERVER_OBJECT);
            request.setBinaryRequest("world".getBytes());
            BinaryResponse response = (BinaryResponse) AppServer.getInstance().handleRequest(Folder.ROOT, "Echo", "EchoServer", request);
            // The reply joins the greeting property and the request body with a space, so hello
            // and world give hello world.
            assertEquals("hello world", new String(response.getResponse()));

            // a service assigned to no cluster has no machine to start on
            store.putService(Folder.ROOT, new Service("Loose", "EchoServer", "ArcObjects"));
            // The failure comes from the constructor itself, before any call, because Loose has no
            // cluster name.
            assertThrows(AdminException.class, () -> new ServiceStarter(new FQServiceName(Folder.ROOT, "Loose", "EchoServer")));

            // a server object that cannot be created fails the start as soon as its instance fails, not at the startup time
            Service broken = new Service("Broken", "BrokenServer", "ArcObjects");
            broken.setClusterName("default");
            store.putService(Folder.ROOT, broken);
            // This service has a cluster, so construction succeeds and the failure must come from
            // call.
            ServiceStarter failing = new ServiceStarter(new FQServiceName(Folder.ROOT, "Broken", "BrokenServer"));
            long begin = System.currentTimeMillis();
            failing.call();
            assertEquals(ServiceStartupState.FAILED, failing.getStartupResult().getState(IPUtil.getFQLocalHost()));
            // The two-minute bound is how the test tells an early failure, taken when the instance
            // fails, from one that waits out the startup time.
            assertTrue(System.currentTimeMillis() - begin < 120000);
        } finally {
            agent.stop();
        }
    }
}
