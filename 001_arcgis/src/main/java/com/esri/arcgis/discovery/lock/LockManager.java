package com.esri.arcgis.discovery.lock;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * A manager handing out locks that are shared by all the processes of a site.
 */
public interface LockManager {
    /**
     * Initializes the manager with its connection settings.
     * @param info The connection settings.
     * @throws Exception
     */
    void initialize(LockManagerConnectionInfo info) throws Exception;

    /**
     * Sets the logger used to log lock messages.
     * @param inLogger The logger.
     */
    void setLogger(Logger inLogger);

    /**
     * Acquires an exclusive lock, waiting at most the given time.
     * @return The lock, or null if it was not acquired in time.
     */
    Lock globalExclusiveLock(String lockPath, long timeout) throws Exception;

    /**
     * Acquires a shared lock, waiting at most the given time.
     * @return The lock, or null if it was not acquired in time.
     */
    Lock globalSharedLock(String lockPath, long timeout) throws Exception;

    /**
     * Tries once to acquire an exclusive lock.
     * @return The lock, or null if it is held elsewhere.
     */
    Lock tryGlobalExclusiveLock(String lockPath);

    /**
     * Tries once to acquire a shared lock.
     * @return The lock, or null if it is held elsewhere.
     */
    Lock tryGlobalSharedLock(String lockPath);

    /**
     * Logs who holds a lock that conflicts with the requested one.
     */
    void logLockConflictInfo(String requestedLockPath, String conflictingLockPath);
}
