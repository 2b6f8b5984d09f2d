/*
 * Runs a relational datastore type through its whole life on a site started from an empty home
 * directory, with a stub endpoint registered as a second machine. A zip holding a dialect
 * definition and a library is uploaded; the manager reads the type from the upload, registers it,
 * and the test checks where the library was copied, which parameters are required, and the
 * registered and not-yet-registered lists. A relational catalog service of the type has its
 * encrypted user property encrypted and decrypted. After the type is unregistered, the test checks
 * what is left behind and the two calls the stub machine received.
 */
package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.stubs.MachineAdminEndpoint;

class RelationalDatastoreTypeResourceManagerTest {

    /**
     * The password property is both encrypted and required, while user is neither encrypted nor
     * required. So the required list is ["password"], and only the password value changes when
     * encrypted.
     */
    private static final String DIALECT = "{\"id\":\"sqlite\",\"name\":\"SQLite\",\"dialectClass\":\"d.Dialect\","
            + "\"dialectFactoryClass\":\"d.Factory\",\"adminDefinedProperties\":{},"
            + "\"userDefinedProperties\":[{\"name\":\"password\",\"encrypt\":true,\"required\":true},{\"name\":\"user\",\"required\":false}]}";

    /**
     * Reaches the connectionProperties.userProperties array of a service's properties.
     */
    private static JSONArray userProperties(JSONObject serviceProperties) {
        return serviceProperties.getJSONObject("connectionProperties").getJSONArray("userProperties");
    }

    @Test
    void typeFromAnUploadedArchiveIsRegisteredOnEachMachineDescribedAndUnregistered() throws Exception {
        FileUtils.deleteDirectory(new File(PathFinder.getArcGISHomeDir()));
        // The supported types are sqlite and hana; hana is never registered, so it stays in the
        // not-yet-registered list.
        FileUtils.writeStringToFile(new File(PathFinder.getEtcDir(true), "relational-datastore-types.json"),
                "{\"relationalDatastoreTypes\":[{\"id\":\"sqlite\"},{\"id\":\"hana\",\"name\":\"SAP HANA\"}]}", StandardCharsets.UTF_8);
        MachineAdminEndpoint other = new MachineAdminEndpoint(0);
        System.setProperty(NodeAgent.ADMIN_URL_PROPERTY, "http://127.0.0.1:1/arcgis/admin");
        NodeAgent agent = new NodeAgent();
        agent.start();
        try {
            SiteManager site = SiteManager.getInstance();
            // The second machine's admin URL is the stub's, so the calls sent to other machines
            // can be read back from the stub at the end.
            site.getConfigStore().putServerMachine(new ServerMachine("GIS2", other.getAdminURL(), new ServerMachineConfig("GIS2")));
            // Uploads are stored under uploads/<item id> in the config store; this one is item i1.
            File upload = new File(PathFinder.getDefaultConfigStoreDir(false), "uploads/i1/sqlite.zip");
            upload.getParentFile().mkdirs();
            // An archive with two entries: the definition as sqlite.json and a three-byte library
            // driver.jar.
            ZipUtil.zip(upload.getPath(), new String[] { "sqlite.json", "driver.jar" },
                    new byte[][] { DIALECT.getBytes(StandardCharsets.UTF_8), { 1, 2, 3 } });

            RelationalDatastoreTypeResourceManager types = site.getRelationalDatastoreTypeManager();
            // The type is built from the upload's info, wrapped under the key "info".
            RelationalDatastoreType type = new RelationalDatastoreType(
                    new JSONObject().put("info", types.getRelationalDatastoreTypeInfo("i1")).toString());
            assertTrue(type.isValid());
            assertEquals("driver.jar", type.getLibraryFileNames().getString(0));
            types.registerRelationalDatastoreType(type, "i1");
            String library = RelationalDatastoreTypeResourceManager.getFullLibraryName("sqlite", "driver.jar");
            assertEquals(new File(PathFinder.getRelationalTypesDir(false), "sqlite_rdt_driver.jar").getPath(), library);
            assertTrue(new File(library).isFile());
            assertEquals("SQLite", types.getRegisteredRelationalDatastoreType("sqlite").getName());
            assertEquals(List.of("password"), types.getRequiredUserParametersDefinition("sqlite"));
            assertEquals(1, types.getRegisteredRelationalDatastoreTypesJson().getJSONArray("relationalDatastoreTypes").length());
            assertEquals("SAP HANA", types.describeSupportedRelationalDatastoreType("hana").getString("name"));
            assertEquals("hana", types.getYetRegisteredRelationalDatastoreTypesJson().getJSONObject(0).getString("id"));
            // Item i2 holds only a text file, which gives the "not a .zip" error; item i3 does not
            // exist at all, which gives "not found".
            FileUtils.writeStringToFile(new File(upload.getParentFile().getParentFile(), "i2/notes.txt"), "-", StandardCharsets.UTF_8);
            assertEquals("The uploaded item is not a .zip file.", assertThrows(Exception.class, () -> types.getRelationalDatastoreTypeInfo("i2")).getMessage());
            assertEquals("The uploaded item was not found.", assertThrows(Exception.class, () -> types.getRelationalDatastoreTypeInfo("i3")).getMessage());
            // The full name is the folder and the service joined by a slash.
            assertEquals("Hydro/Wells", ServiceManagerImpl.getInstance().getServiceFullName("Hydro", "Wells"));

            // a relational catalog service of the type keeps the properties the type marks encrypted encrypted
            Service catalog = new Service("Catalog", "RelationalCatalogServer", null);
            catalog.setJsonProperties(new JSONObject("{\"connectionProperties\":{\"type\":\"sqlite\",\"userProperties\":"
                    + "[{\"name\":\"password\",\"value\":\"secret\"},{\"name\":\"user\",\"value\":\"bob\"}]}}"));
            // Only password is marked encrypt, so its value changes while user keeps "bob".
            ServiceManagerImpl.getInstance().encryptRelationalCatalogServiceUserProperties(catalog);
            assertNotEquals("secret", userProperties(catalog.getJsonProperties()).getJSONObject(0).getString("value"));
            assertEquals("bob", userProperties(catalog.getJsonProperties()).getJSONObject(1).getString("value"));
            // Builds a string shaped like a service file, holding serviceName and properties; the
            // decrypt call takes this string and returns one.
            String file = new JSONObject().put("serviceName", "Catalog").put("properties", catalog.getJsonProperties()).toString();
            JSONObject decrypted = new JSONObject(ServiceManagerImpl.getInstance().decryptRelationalCatalogServiceUserProperties(file));
            assertEquals("secret", userProperties(decrypted.getJSONObject("properties")).getJSONObject(0).getString("value"));

            types.unregisterRelationalDatastoreType("sqlite");
            assertNull(types.getRegisteredRelationalDatastoreType("sqlite"));
            // with the type gone the service's configuration is still read
            decrypted = new JSONObject(ServiceManagerImpl.getInstance().decryptRelationalCatalogServiceUserProperties(file));
            assertEquals("bob", userProperties(decrypted.getJSONObject("properties")).getJSONObject(1).getString("value"));
            // Unregistering removes the type's archive from the config store and records the
            // library path in the unregistered driver file.
            assertNull(site.getConfigStore().getRelationalDatastoreTypeFile("sqlite.zip"));
            assertEquals(library, FileUtil.readFileAsString(PathFinder.getUnregisteredDriverFileName()).trim());
            // The stub received exactly two calls, registerLocal and then unregisterLocal, in that
            // order.
            List<String> paths = other.getRequests().stream().map(r -> r.path).toList();
            assertEquals(List.of("/arcgis/admin/data/relationalDatastoreTypes/sqlite/registerLocal",
                    "/arcgis/admin/data/relationalDatastoreTypes/sqlite/unregisterLocal"), paths);
        } finally {
            // Stops both the agent and the stub even if an assertion failed.
            agent.stop();
            other.stop();
        }
    }
}
