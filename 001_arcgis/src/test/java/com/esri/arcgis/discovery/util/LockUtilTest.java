/*
 * Writes a file under a lock, then takes a write lock that another thread cannot also get. It
 * checks that the lock's JSON form keeps its lock file path, and that the content reads back
 * unchanged after release.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockUtilTest {

    @Test
    void lockedWriteAndReadKeepTheContent(@TempDir Path dir) throws Exception {
        String data = dir.resolve("machine.xml").toString();
        LockUtil.lockAndWriteFile("<machine/>", data);

        Lock lock = LockManager.writeLock(data, 1000);
        assertNotNull(lock);
        // The attempt runs on a pool thread, so the null shows the held write lock also excludes
        // other threads of this JVM.
        assertNull(CompletableFuture.supplyAsync(() -> LockManager.tryWriteLock(data)).get());
        assertEquals(lock.getLockFilePath(), Lock.fromJSON(lock.toJSON()).getLockFilePath());
        lock.release();

        assertEquals("<machine/>", LockUtil.lockAndReadFileAsString(data));
    }
}
