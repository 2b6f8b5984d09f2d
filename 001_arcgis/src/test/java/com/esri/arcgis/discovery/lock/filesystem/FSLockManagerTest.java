/*
 * Checks that file-system locks exclude other threads of the same JVM and also other JVMs. The
 * second JVM runs this class's main, which only tries a write lock and reports the result through
 * its exit code (1 is refused, 0 is granted). A held write lock must refuse both readers and
 * writers. Read locks must be shared, and a writer elsewhere is refused until every reader has
 * released.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.esri.arcgis.discovery.lock.Lock;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSLockManagerTest {

    /** Run in a second JVM: exits 0 if it got the write lock, 1 if not. */
    public static void main(String[] args) {
        FSLock lock = FSLockManager.tryWriteLock(args[0]);
        System.exit(lock == null ? 1 : 0);
    }

    /**
     * Starts the same java binary with this test's class path, runs main with the path and waits
     * for it to exit. tryWriteLock must therefore return rather than block, or the test hangs.
     */
    private static int lockFromOtherProcess(String path) throws Exception {
        String java = ProcessHandle.current().info().command().orElse("java");
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                FSLockManagerTest.class.getName(), path).inheritIO().start();
        return p.waitFor();
    }

    @Test
    void writeLockBlocksOtherThreadsAndProcesses(@TempDir Path dir) throws Exception {
        String data = dir.resolve("config.json").toString();
        LockUtil.lockAndWriteFile("{\"a\":1}", data);

        FSLock lock = FSLockManager.writeLock(data, 1000);
        assertNotNull(lock);
        // The lock lives in its own file, not in the data file, so holding it never touches the
        // data.
        assertFalse(new File(lock.getLockFilePath()).equals(new File(data)));
        // supplyAsync runs on a pool thread, so a null here shows the lock also shuts out other
        // threads of this JVM, both for writing and for reading.
        assertNull(CompletableFuture.supplyAsync(() -> FSLockManager.tryWriteLock(data)).get());
        assertNull(CompletableFuture.supplyAsync(() -> FSLockManager.tryReadLock(data)).get());
        // the failed lockers in this process must not have dropped its lock for other processes
        assertEquals(1, lockFromOtherProcess(data));

        // A lock rebuilt from its JSON form points at the same lock file, so it can be handed on
        // and released elsewhere.
        Lock restored = Lock.fromJSON(lock.toJSON());
        assertEquals(lock.getLockFilePath(), ((FSLock) restored).getLockFilePath());
        lock.release();

        assertEquals(0, lockFromOtherProcess(data));
        // The content written before locking is unchanged after the lock and the failed attempts.
        assertEquals("{\"a\":1}", LockUtil.lockAndReadFileAsString(data));
    }

    @Test
    void readLocksAreSharedAndExcludeWriters(@TempDir Path dir) throws Exception {
        String data = dir.resolve("store").toString();
        // The first read lock is held by the test thread and the second by a pool thread; both
        // must be granted together.
        FSLock first = FSLockManager.tryReadLock(data);
        FSLock second = CompletableFuture.supplyAsync(() -> FSLockManager.tryReadLock(data)).get();
        assertNotNull(second);
        assertEquals(1, lockFromOtherProcess(data));

        first.release();
        // Releasing one of two readers still leaves the data locked against a writer in the other
        // process.
        assertEquals(1, lockFromOtherProcess(data));
        second.release();
        assertEquals(0, lockFromOtherProcess(data));
    }
}
