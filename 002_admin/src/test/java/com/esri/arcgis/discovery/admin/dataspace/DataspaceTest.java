/*
 * Starts a node agent on an emptied home directory and registers data items through the site's
 * dataspace manager. It then checks the results two ways: from the manager's own lookups and from
 * the dataspace XML that the manager persists in the config store. A second test sends a
 * validation result through JSON and back. That test needs no running site.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

class DataspaceTest {

    @Test
    void itemsAreRegisteredAndReadBackThroughTheDataspaceXml() throws Exception {
        // Wiping the home directory makes every run start from an empty dataspace, so the first
        // registrations give SUCCESS rather than EXISTS.
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        // The admin URL property is set before the NodeAgent is created and started.
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            DataspaceManager dataspace = SiteManager.getInstance().getDataspaceManager();
            // The path uses backslashes and a trailing separator. Later lookups by
            // "/fileShares/share1" find this item, so registration stores it in the slash form.
            DataItem share = new DataItem.Builder("\\fileShares\\share1\\", DataItemType.FOLDER)
                    .info(new JSONObject().put("path", "/data/share1")).build();
            // A child cannot be registered before its parent, so /fileShares has to be registered
            // first for the next attempt to succeed.
            assertEquals(DataItemRegisterResult.PARENT_NOT_REGISTERED, dataspace.registerItem(share));
            assertEquals(DataItemRegisterResult.SUCCESS, dataspace.registerItem(new DataItem.Builder("/fileShares", DataItemType.FOLDER).build()));
            assertEquals(DataItemRegisterResult.SUCCESS, dataspace.registerItem(share));
            // The type differs from the stored item (EGDB against FOLDER) and the result is still
            // EXISTS. An item is identified by its path alone.
            assertEquals(DataItemRegisterResult.EXISTS, dataspace.registerItem(new DataItem.Builder("/fileShares/share1", DataItemType.EGDB).build()));
            assertEquals(DataItemRegisterResult.SUCCESS, dataspace.registerItem(new DataItem.Builder("/enterpriseDatabases", DataItemType.FOLDER).build()));

            // Reads data/dataspace.xml from the config store to prove that registration is written
            // to disk and not only held in memory.
            Dataspace stored = Dataspace.fromXml(XMLUtil.openXMLDocument(
                    new File(PathFinder.getDefaultConfigStoreDir(false), "data/dataspace.xml").getPath()));
            DataItem read = stored.findItemByPath("/fileShares/share1");
            assertEquals(share.getId(), read.getId());
            assertEquals("/data/share1", read.getInfo().getString("path"));
            // /enterpriseDatabases comes first here even though it was registered after
            // /fileShares.
            assertEquals(List.of("/enterpriseDatabases", "/fileShares"), stored.toRootItemsJson().getJSONArray("rootItems").toList());
            assertEquals("/fileShares/share1",
                    dataspace.findItems(new DataItemFilter(DataItemFilter.FilterType.ID, null, share.getId())).iterator().next().getPath());
            // Three folders count: /fileShares, /fileShares/share1 and /enterpriseDatabases. The
            // refused EGDB registration adds nothing.
            assertEquals(3, dataspace.findItems(new DataItemFilter(DataItemFilter.FilterType.TYPES_ONLY, null, null, DataItemType.FOLDER)).size());

            // Unregistering twice gives SUCCESS and then DOES_NOT_EXIST. In between, the path
            // lookup returns null.
            assertEquals(DataItemUnregisterResult.SUCCESS, dataspace.unregisterItem("/fileShares/share1"));
            assertNull(dataspace.findItemByPath("/fileShares/share1"));
            assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, dataspace.unregisterItem("/fileShares/share1"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the agent running.
            agent.stop();
        }
    }

    @Test
    void validationResultGoesToJsonAndBack() throws Exception {
        DataItemValidationResult result = new DataItemValidationResult("share1", "/data/share1");
        result.putIsValid(false);
        result.putMessage("The folder is not reachable.");
        // The machine name passed here comes back under TAG_MACHINE, and a result marked invalid
        // maps to STATUS_ERROR.
        JSONObject json = DataItemValidationResult.convertToJSON1(result, "GIS1");
        assertEquals(DataItemValidationResult.STATUS_ERROR, json.getString(DataItemValidationResult.TAG_STATUS));
        assertEquals("GIS1", json.getString(DataItemValidationResult.TAG_MACHINE));

        DataItemValidationResult back = DataItemValidationResult.convertFromJSON1(json);
        assertFalse(back.isValid());
        assertEquals("share1", back.getDataItem());
        assertEquals("/data/share1", back.getDataPath());
        assertEquals("The folder is not reachable.", back.getMessage());

        result.putIsValid(true);
        // Round-tripping again with the flag set to true shows that the valid state survives as
        // well as the invalid one.
        assertTrue(DataItemValidationResult.convertFromJSON1(DataItemValidationResult.convertToJSON1(result, "GIS1")).isValid());
    }
}
