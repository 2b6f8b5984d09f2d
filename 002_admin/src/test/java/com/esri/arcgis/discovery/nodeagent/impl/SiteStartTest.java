/*
 * Starts a node agent on an empty home directory, creates a service with distinct settings and
 * stops. A second agent then starts and must open the existing site instead of creating a new one:
 * the connection file points at the default store, the single site stamp is unchanged, the machine
 * keeps its admin URL and the service's settings survive. A second test checks equality and
 * location comparison of connections built from a store type alone.
 */
package com.esri.arcgis.discovery.nodeagent.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

class SiteStartTest {

    @Test
    void firstStartCreatesTheSiteAndSecondStartOpensIt() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        File connectionFile = new File(PathFinder.getEtcDir(false), "config-store-connection.xml");
        // Stamp files in this directory mark a site; an unchanged stamp list across both starts
        // shows the second start created no new site.
        File stamps = new File(PathFinder.getDefaultConfigStoreDir(false), "site");

        NodeAgent agent = new NodeAgent();
        agent.start();
        Service roads = new Service("Roads", "MapServer", "ArcObjects");
        roads.setDescription("Roads of the city");
        // Each setting gets a different value, so the joined string below would show any value
        // that was lost or swapped.
        roads.setMinInstancesPerNode(0);
        roads.setMaxInstancesPerNode(1);
        roads.setMaxIdleTime(60);
        roads.setMaxUsageTime(120);
        roads.setMaxWaitTime(30);
        SiteManager.getInstance().getServiceManager().createService(Folder.ROOT, roads, false);
        agent.stop();
        assertTrue(connectionFile.exists());
        ConfigStoreConnection connection = new ConfigStoreConnection(connectionFile.getPath());
        assertEquals(PathFinder.getDefaultConfigStoreDir(false), connection.getConnectionString());
        String[] firstStamp = stamps.list((dir, name) -> name.endsWith(".stamp"));
        assertEquals(1, firstStamp.length);

        agent = new NodeAgent();
        agent.start();
        try {
            SiteManager site = SiteManager.getInstance();
            assertTrue(site.isSiteReady());
            assertArrayEquals(firstStamp, stamps.list((dir, name) -> name.endsWith(".stamp")));
            assertEquals("http://127.0.0.1:1/arcgis/admin",
                    site.getServerMachineManager().getServerMachine(IPUtil.getFQLocalHost()).getAdminURL());
            assertTrue(ConfigStoreFactory.isConnected());
            // the store kept the service's settings
            roads = site.getServiceManager().getService(Folder.ROOT, "Roads", "MapServer");
            // Joining all six settings into one string lets a single assertion report every value
            // at once.
            assertEquals("Roads of the city 0 1 60 120 30", roads.getDescription() + " " + roads.getMinInstancesPerNode() + " "
                    + roads.getMaxInstancesPerNode() + " " + roads.getMaxIdleTime() + " " + roads.getMaxUsageTime() + " " + roads.getMaxWaitTime());
        } finally {
            agent.stop();
        }
    }

    @Test
    void connectionsWithoutAClassNameCompare() throws Exception {
        // Two connections built from the same type alone must compare equal.
        ConfigStoreConnection typeOnly = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        assertEquals(typeOnly, new ConfigStoreConnection(ConfigStoreType.FILESYSTEM));
        // The default filesystem connection must not equal a connection built from the FILESYSTEM
        // type alone, so equality looks at more than the type.
        assertNotEquals(ConfigStoreFactory.getDefaultConnection(false), typeOnly);
        // Two type-only connections to the same store type must count as the same location.
        assertTrue(new ConfigStoreConnection(ConfigStoreType.AMAZON).isSameLocation(new ConfigStoreConnection(ConfigStoreType.AMAZON)));
    }
}
