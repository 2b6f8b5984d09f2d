/*
 * Writes an ETag file for a service and reads it back, then checks that ETagCache returns a stored
 * object only for the ETag it was stored with. The sleep separates the two writes in time so the
 * rewrite produces a newer ETag. The other two tests register instances in an EJBRunningTable kept
 * under a temporary folder and start recycling them, with one and with two entries.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ETagUtilTest {

    @Test
    void eTagWrittenReadBackAndCached(@TempDir Path dir) throws Exception {
        String folder = dir.toString();
        long eTag = ETagUtil.writeETag(folder, "Maps.MapServer");
        assertTrue(ETagUtil.eTagExists(folder, "Maps.MapServer"));
        assertEquals(eTag, ETagUtil.readETag(folder, "Maps.MapServer"));

        ETagCache cache = new ETagCache();
        Object config = new Object();
        cache.put("Maps.MapServer", config, eTag);
        // The ETag read back equals the one used at put, so the cached object is returned.
        assertEquals(config, cache.get("Maps.MapServer", ETagUtil.readETagWithRetries(folder, "Maps.MapServer")));

        Thread.sleep(5);
        long newer = ETagUtil.writeETag(folder, "Maps.MapServer");
        assertTrue(ETagUtil.areETagsEqual(folder, "Maps.MapServer", newer));
        // After the rewrite the cache still holds the old ETag, so a lookup with the newer one
        // misses and returns null.
        assertNull(cache.get("Maps.MapServer", newer));
    }

    @Test
    void instanceRegisteredInRunningTable(@TempDir Path dir) throws Exception {
        // A table for service Rivers of type MapServer in folder Hydro, stored under the temporary
        // folder; createTable must run before instances are registered.
        EJBRunningTable table = new EJBRunningTable("Hydro", "Rivers", "MapServer", dir.toString());
        table.createTable();
        table.registerInstance("context-1", "instance-1");
        assertArrayEquals(new String[] { "context-1" }, table.getContextIDs());

        // the table's own lock and info files are not entries to recycle
        assertEquals(1, table.beginRecycling());
        assertTrue(table.startInstanceRecycling("instance-1"));
        // Once recycling of instance-1 starts, its context no longer appears among the table's
        // entries.
        assertArrayEquals(new String[0], table.getContextIDs());
    }

    @Test
    void instancesRecycledIntoExistingRecyclingFolder(@TempDir Path dir) throws Exception {
        EJBRunningTable table = new EJBRunningTable("Hydro", "Rivers", "MapServer", dir.toString());
        table.createTable();
        table.registerInstance("context-1", "instance-1");
        table.registerInstance("context-2", "instance-2");
        // With two instances, the second startInstanceRecycling has to succeed even though the
        // first has already created the recycling folder.
        assertEquals(2, table.beginRecycling());
        assertTrue(table.startInstanceRecycling("instance-1"));
        assertTrue(table.startInstanceRecycling("instance-2"));
    }
}
