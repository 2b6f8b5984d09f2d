/*
 * Starts a node agent on an emptied home directory and builds a KMZ from an in-memory KML document
 * with the KML content manager. It checks that the package is listed with the id that createKmz
 * returned and that it lives in directories/arcgiskml. It also checks that the package wraps the
 * KML as doc.kml and that a byte-identical copy sits in the config store. Last, a name that climbs
 * out of the directory is refused.
 */
package com.esri.arcgis.discovery.admin.kml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

class KmlContentManagerTest {

    @Test
    void kmzPackageIsCreatedListedAndBackedUp() throws Exception {
        // Starting from an empty home directory means the listing below holds only the package
        // made in this test.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            // the started site has its KML directory and its KML manager
            File kmlDir = new File(PathFinder.getArcGISHomeDir(), "directories/arcgiskml");
            String store = PathFinder.getDefaultConfigStoreDir(false);
            KmlContentManager kml = KmlContentManager.getInstance();
            String kmlText = "<kml><Document><name>Roads</name></Document></kml>";
            // The Item is built with a null id. createKmz returns the id it assigns, and the
            // listing later reports that same id.
            String id = kml.createKmz(XMLUtil.createXMLDocumentFromString(kmlText), new Item(null, "roads.kmz"));

            Item[] items = kml.getKmzItems();
            assertEquals(1, items.length);
            assertEquals(id, items[0].getItemID());
            File kmz = new File(kmlDir, "roads.kmz");
            assertEquals(kmz.getAbsolutePath(), items[0].getPathOnServer());
            // The lookup by name ignores case: "ROADS.KMZ" finds roads.kmz.
            assertEquals(id, kml.getKmzItem("ROADS.KMZ").getItemID());
            // The KMZ is a zip archive. Its doc.kml entry must hold the KML text that was passed
            // in.
            try (ZipFile zip = new ZipFile(kmz)) {
                String doc = new String(zip.getInputStream(zip.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(doc.contains("<name>Roads</name>"));
            }
            // The copy under kml/ in the config store must match the served file byte for byte.
            assertArrayEquals(Files.readAllBytes(kmz.toPath()), Files.readAllBytes(new File(store, "kml/roads.kmz").toPath()));
            // A file name containing "../" is refused with AdminException instead of being written
            // outside the KML directory.
            assertThrows(AdminException.class, () -> kml.createKmz(XMLUtil.createXMLDocumentFromString(kmlText), new Item(null, "../escape.kmz")));
        } finally {
            agent.stop();
        }
    }
}
