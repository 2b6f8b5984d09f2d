/*
 * Writes a folders.xml and a services_Utilities.xml into the auto-deploy directory, starts an
 * agent, and then checks what start-up put in place. It expects a services.xml in the deploy
 * directory and a root Catalog CatalogServer service in the default cluster, configured STARTED,
 * tagged Catalog and running. It also expects the Utilities folder to hold its Roads map service
 * in the STOPPED state.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;

class AutoDeployerTest {

    @Test
    void creatingTheSiteDeploysTheBundledServicesToTheDefaultCluster() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        // The files are written before the agent starts, because the checks run directly after
        // start with no further call to deploy them.
        File deploy = new File(PathFinder.getAutoDeployDir(true));
        FileUtils.writeStringToFile(new File(deploy, "folders.xml"),
                "<Folders><Folder><FolderName>Utilities</FolderName></Folder></Folders>", StandardCharsets.UTF_8);
        // The file name suffix matches the folder name listed in folders.xml, which is how this
        // services file is tied to the Utilities folder.
        FileUtils.writeStringToFile(new File(deploy, "services_Utilities.xml"), "<Services><Service><ServiceName>Roads</ServiceName>"
                + "<TypeName>MapServer</TypeName><ConfiguredState>STOPPED</ConfiguredState><ClusterName>default</ClusterName></Service></Services>", StandardCharsets.UTF_8);
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            assertTrue(new File(PathFinder.getAutoDeployDir(false), "services.xml").exists());
            ConfigStore store = SiteManager.getInstance().getConfigStore();
            Service catalog = store.getService(Folder.ROOT, "Catalog", "CatalogServer");
            assertEquals("default", catalog.getClusterName());
            assertEquals(State.STARTED, catalog.getConfiguredState());
            // The regex keeps only the bracketed tags array from the item info JSON and ignores
            // every other field. For example, {"tags":["Catalog"],"x":1} becomes ["Catalog"].
            assertEquals("[\"Catalog\"]", store.getServiceItemInfo(Folder.ROOT, "Catalog", "CatalogServer").toString()
                    .replaceAll(".*\"tags\":(\\[[^]]*]).*", "$1"));
            // A result of 1 is expected once the Catalog service runs on the app server.
            assertEquals(1, AppServer.getInstance().isServiceStarted(Folder.ROOT, "Catalog", "CatalogServer", "arcgis", "x"));
            // the folders of folders.xml, each with the services of its own file
            assertEquals("Utilities", store.getFolder("Utilities").getName());
            // Roads keeps the STOPPED state written in its file rather than being started as
            // Catalog is.
            assertEquals(State.STOPPED, store.getService("Utilities", "Roads", "MapServer").getConfiguredState());
        } finally {
            agent.stop();
        }
    }
}
