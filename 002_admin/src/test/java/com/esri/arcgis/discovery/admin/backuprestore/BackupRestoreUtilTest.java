/*
 * Imports the services of one configuration store into a running site and checks the result. A
 * file-system store is built in a temporary folder holding one map service in a folder, with item
 * info and an uploaded thumbnail; a node agent is then started on an emptied ArcGIS home, and its
 * live store gets an extra service. The import creates the incoming services and then deletes the
 * live ones the incoming store lacks.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;

class BackupRestoreUtilTest {

    @Test
    void importCreatesTheIncomingServicesStoppedAndDeletesTheOthers(@TempDir Path incomingDir) throws Exception {
        // Emptying the ArcGIS home makes the agent start from no state left by an earlier run.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(incomingDir.toString());
        // The site is created in the temporary folder before anything is put into it.
        ConfigStore incoming = ConfigStoreFactory.getConfigStore(conn, false);
        incoming.createSite(conn);
        incoming.putFolder(new Folder("Maps"));
        incoming.putService("Maps", new Service("Roads", "MapServer", null));
        incoming.putServiceItemInfo("Maps", "Roads", "MapServer", new ServiceItemInfo("{\"title\":\"Roads\"}"));
        // The thumbnail's path is built with the platform's separator, and the same path is used
        // to read it back from the live store.
        String thumbnail = "thumbnail" + File.separator + "roads.png";
        incoming.putServiceItemInfoUploadedContent("Maps", "Roads", "MapServer", thumbnail,
                new ByteArrayInputStream(new byte[] {1, 2, 3}));

        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            SiteManager site = SiteManager.getInstance();
            ConfigStore live = site.getConfigStore();
            // This service exists only in the live store, so the delete step must remove it.
            live.putService(Folder.ROOT, new Service("Old", "GPServer", null));

            BackupRestoreUtil.importCreateServices(site, live, incoming, "Maps");
            // Creation runs before deletion, and the deletion compares the live store against the
            // incoming one.
            BackupRestoreUtil.importDeleteServices(site.getServiceManager(), live, incoming);

            // An imported service is configured as stopped.
            assertEquals(State.STOPPED, live.getService("Maps", "Roads", "MapServer").getConfiguredState());
            assertEquals("{\"title\":\"Roads\"}", live.getServiceItemInfo("Maps", "Roads", "MapServer").toString());
            try (ServiceItemInfo.UploadContent content = live.getServiceItemInfoUploadedContent("Maps", "Roads", "MapServer", thumbnail)) {
                assertArrayEquals(new byte[] {1, 2, 3}, content.getContentStream().readAllBytes());
            }
            assertNull(live.getService(Folder.ROOT, "Old", "GPServer"));
            // the deleted bundled Catalog no longer runs on this machine's app server
            assertNull(live.getService(Folder.ROOT, "Catalog", "CatalogServer"));
            assertEquals(-1, AppServer.getInstance().isServiceStarted(Folder.ROOT, "Catalog", "CatalogServer", "arcgis", "x"));
            // After the import only Maps/Roads remains in the live store.
            assertEquals(1, BackupRestoreUtil.getAllFQServiceNames(live).size());
        } finally {
            // Stopping the agent in finally keeps a failed check from leaving it running.
            agent.stop();
        }
    }
}
