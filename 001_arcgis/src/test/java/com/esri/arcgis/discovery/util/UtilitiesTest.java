/*
 * Exercises the shared helpers with small inputs and expected outputs. ServiceNameBuilder is
 * checked for building, splitting and validating service names; XMLUtil for writing, reading and
 * querying a document; JSONUtil for dotted paths and merging; StreamUtil for UTF-8 text; and
 * ConcurrentDateFormat for round-tripping times. ExpiringMap and LRUMap are checked for expiry,
 * renewal and eviction, CallableUtil for retries, ExceptionUtil for searching cause chains, and
 * JarUtil for the layout of a generated EJB jar. Each test builds its own inputs and shares no
 * state with the others.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class UtilitiesTest {

    @Test
    void serviceNamesBuiltAndSplit() throws Exception {
        // A fully qualified name is folder/name.type, here Hydro/Rivers.MapServer.
        String fq = ServiceNameBuilder.buildFQServiceName("Hydro", "Rivers", "MapServer");
        assertEquals("Hydro/Rivers.MapServer", fq);
        assertEquals(fq, ServiceNameBuilder.buildClassicFQServiceName("Hydro", "Rivers", "MapServer"));
        assertArrayEquals(new String[] { "Hydro", "Rivers", "MapServer" }, ServiceNameBuilder.splitClassicFQServiceName(fq));
        // A name with no folder splits into a null folder, so callers must handle null in the
        // first slot.
        assertArrayEquals(new String[] { null, "Rivers", "MapServer" }, ServiceNameBuilder.splitClassicFQServiceName("Rivers.MapServer"));
        String lookup = ServiceNameBuilder.getServiceLookupName("Hydro", "Rivers", "MapServer");
        // A lookup name has to split back into the same three parts it was built from.
        assertArrayEquals(new String[] { "Hydro", "Rivers", "MapServer" }, ServiceNameBuilder.splitServiceLookupName(lookup));
        assertArrayEquals(new String[] { null, "Rivers", "MapServer" },
                ServiceNameBuilder.splitServiceLookupName(ServiceNameBuilder.getServiceLookupName(null, "Rivers", "MapServer")));
        Exception e = assertThrows(Exception.class, () -> ServiceNameBuilder.validateServiceName(""));
        assertTrue(e.getMessage().length() > 0);
        // The catalog service at the root maps to a fixed constant rather than a name built from
        // its parts.
        assertEquals(ServiceNameBuilder.CATALOG_SERVICE_JNDI_NAME, ServiceNameBuilder.getServiceLookupName(null, "Catalog", "CatalogServer"));
        assertEquals(ServiceNameBuilder.CACHE_MANAGER_JNDI_NAME, ServiceNameBuilder.getCacheManagerName());
        ServiceNameBuilder.validateServiceName("Rivers_2");
        ServiceNameBuilder.validateFolderName("/");
        // The folder "/" counts as the root, giving the same lookup name as a null folder.
        assertEquals(ServiceNameBuilder.getServiceLookupName(null, "Rivers", "MapServer"), ServiceNameBuilder.getServiceLookupName("/", "Rivers", "MapServer"));
        // Error messages quote the offending character: a space in a service name, or "/" in a
        // folder name.
        assertTrue(assertThrows(Exception.class, () -> ServiceNameBuilder.validateServiceName("bad name!")).getMessage().contains("' '"));
        assertTrue(assertThrows(Exception.class, () -> ServiceNameBuilder.validateFolderName("a/b")).getMessage().contains("'/'"));
    }

    @Test
    void xmlWrittenReadAndQueried(@TempDir Path dir) throws Exception {
        Document doc = XMLUtil.createNewXMLDocument("Config");
        Element machines = XMLUtil.createChildElement(doc.getDocumentElement(), "Machines", null);
        XMLUtil.createChildElement(machines, "Machine", "A");
        XMLUtil.createChildElement(machines, "Machine", "B");
        XMLUtil.createChildElement(doc.getDocumentElement(), "Port", "6080");
        String file = dir.resolve("config.xml").toString();
        XMLUtil.writeXMLDocument(doc, file);

        Element root = XMLUtil.openXMLDocument(file).getDocumentElement();
        assertEquals("6080", XMLUtil.getTextContentOfChildElement(root, "Port", false));
        // With false only direct children are searched; Machine sits one level deeper, under
        // Machines, so the result is null.
        assertNull(XMLUtil.getTextContentOfChildElement(root, "Machine", false));
        // With true the search goes deeper and returns the first match, which is A.
        assertEquals("A", XMLUtil.getTextContentOfChildElement(root, "Machine", true));
        Element machines2 = XMLUtil.getChildElement(root, "Machines", false);
        assertEquals(List.of("A", "B"), XMLUtil.getTextContentOfChildElements(machines2, "Machine"));
        assertEquals(2, XMLUtil.getChildElements(machines2, "Machine").size());
        assertNull(XMLUtil.getChildElement(root, "Machine", false));
        assertEquals("A", XMLUtil.getChildElement(root, "Machine", true).getTextContent());
        assertTrue(XMLUtil.xmlDocumentToString(doc).contains("<Port>6080</Port>"));
        // A missing file gives null rather than an exception.
        assertNull(XMLUtil.openXMLDocument(dir.resolve("missing.xml").toString()));
        // a string's characters stay as they are, whatever encoding its declaration names
        assertEquals("Z\u00fcrich", XMLUtil.createXMLDocumentFromString(
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><City>Z\u00fcrich</City>").getDocumentElement().getTextContent());
    }

    @Test
    void jsonPathsMergesAndStreams() throws Exception {
        JSONObject json = new JSONObject("{\"a\":{\"b\":{\"c\":5}},\"x\":\"1\"}");
        assertEquals(5, JSONUtil.getUsingJsonPath(json, "a.b.c"));
        // a.x does not exist, so the path stops and gives null.
        assertNull(JSONUtil.getUsingJsonPath(json, "a.x.c"));
        // x holds a string, so there is no c to step into, and the result is null rather than an
        // error.
        assertNull(JSONUtil.getUsingJsonPath(json, "x.c"));
        // Keys in the second object override those in the first: y becomes "3" while x keeps "1".
        JSONObject merged = JSONUtil.mergeJsonOrdered(new JSONObject("{\"x\":\"1\",\"y\":\"2\"}"), new JSONObject("{\"y\":\"3\"}"));
        assertEquals(Map.of("x", "1", "y", "3"), JSONUtil.toMap(merged));

        // Includes two-byte and three-byte UTF-8 characters, so a wrong charset would change the
        // bytes.
        String text = "gr\u00fc\u00dfe \u6771\u4eac";
        assertEquals(text, StreamUtil.readStringFromStream(StreamUtil.convertToStream(text)));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StreamUtil.writeStringToStream(text, out);
        // The bytes written must be exactly the UTF-8 encoding of the text.
        assertArrayEquals(text.getBytes("UTF-8"), StreamUtil.readBytesFromStream(new ByteArrayInputStream(out.toByteArray())));

        ConcurrentDateFormat format = new ConcurrentDateFormat();
        long now = System.currentTimeMillis();
        // Parsing the formatted value gives back the exact millisecond, so the format keeps
        // milliseconds.
        assertEquals(now, format.parseToMillis(format.format(now)));
    }

    @Test
    void mapsExpireAndEvict() throws Exception {
        List<String> purged = new CopyOnWriteArrayList<>();
        // Entries expire after 50 and the callback receives each purged value, which here is
        // collected in purged.
        ExpiringMap<String, String> expiring = new ExpiringMap<>(50, purged::add);
        expiring.put("k", "v");
        CallableUtil.retryUntil(100, 50, "not purged", () -> purged.contains("v"));
        assertFalse(expiring.containsKey("k"));
        expiring.shutdown();
        // A negative delay is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new ExpiringMap<String, String>(-1, null));
        // a value put again under its key expires a full delay after that put, not with the older value
        ExpiringMap<String, String> renewed = new ExpiringMap<>(1000, null);
        // First put at time 0, second at about 500, check at about 1200: the first put's expiry
        // would be at 1000, while the renewed one is not due until about 1500.
        renewed.put("k", "v");
        Thread.sleep(500);
        renewed.put("k", "w");
        Thread.sleep(700);
        assertEquals("w", renewed.get("k"));
        renewed.shutdown();
        ExpiringMap<String, String> contract = new ExpiringMap<>(1000, null);
        // put and putIfAbsent return the previous value as java.util.Map does; putIfAbsent leaves
        // w in place.
        assertNull(contract.put("k", "v"));
        assertEquals("v", contract.put("k", "w"));
        assertEquals("w", contract.putIfAbsent("k", "x"));
        assertEquals("w", contract.get("k"));
        contract.shutdown();

        LRUMap<Integer, Integer> lru = new LRUMap<>(2);
        lru.put(1, 1);
        lru.put(2, 2);
        // Capacity 2: adding key 3 evicts key 1, the least recently used.
        lru.put(3, 3);
        assertEquals(2, lru.size());
        assertFalse(lru.containsKey(1));
    }

    @Test
    void retriesExceptionsAndJars() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Retrying stops at the first true result, so the condition is evaluated exactly 3 times
        // out of the 5 allowed.
        CallableUtil.retryUntil(5, 1, "never", () -> calls.incrementAndGet() == 3);
        assertEquals(3, calls.get());
        // When every attempt throws, retryUntil2 throws an exception carrying the given message,
        // with the last failure as its cause.
        Exception e = assertThrows(Exception.class, () -> CallableUtil.retryUntil2(2, 1, "gave up", () -> {
            throw new IOException("down");
        }));
        assertEquals("gave up", e.getMessage());
        assertEquals("down", e.getCause().getMessage());

        Exception chain = new ExecutionException(new RuntimeException("wrapped", new IOException("Connection Reset")));
        // contains searches the whole cause chain, finding the IOException two levels down.
        assertTrue(ExceptionUtil.contains(chain, IOException.class));
        assertFalse(ExceptionUtil.contains(chain, InterruptedException.class));
        // getActualCause unwraps the ExecutionException but stops at the RuntimeException, not at
        // the IOException below it.
        assertEquals("wrapped", ExceptionUtil.getActualCause(chain).getMessage());
        // The message match ignores case: "connection reset" matches "Connection Reset".
        assertTrue(ExceptionUtil.containsMessage(chain, "connection reset"));

        // The generated jar has a manifest of version 1.0, and each map entry is stored under
        // META-INF/.
        byte[] jar = JarUtil.createEJBJarFile(Map.of("ejb-jar.xml", "<ejb-jar/>"));
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            assertEquals("1.0", in.getManifest().getMainAttributes().getValue("Manifest-Version"));
            assertEquals("META-INF/ejb-jar.xml", in.getNextJarEntry().getName());
            assertEquals("<ejb-jar/>", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
