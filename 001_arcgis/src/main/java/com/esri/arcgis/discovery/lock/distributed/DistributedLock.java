/*
 * Keeps a lock's path and a reference count, which toJSON writes and fromJSON reads back. addRef
 * and release first pass the same call to each associated lock, then move this lock's count by one
 * and return the new count. Locks added with addAssociatedLock are therefore counted up and down
 * together with this one.
 */
package com.esri.arcgis.discovery.lock.distributed;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.Lock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A lock held by name across the machines of a site, restored from its JSON form.
 */
public class DistributedLock extends Lock {
    private static final String LOCK_PATH_KEY = "lockPath";
    private static final String REF_COUNT_KEY = "refCount";

    private String lockPath;
    private AtomicInteger refCount;
    /**
     * toJSON does not write these, so a lock restored from JSON starts with none.
     */
    private List<Lock> associatedLocks = new ArrayList<Lock>();

    private DistributedLock(String lockPath, int refCount) {
        this.lockPath = lockPath;
        this.refCount = new AtomicInteger(refCount);
    }

    public static DistributedLock fromJSON(JSONObject json) {
        // getString and getInt throw this package's JSONException if either key is missing or
        // holds the wrong type.
        return new DistributedLock(json.getString(LOCK_PATH_KEY), json.getInt(REF_COUNT_KEY));
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(TYPE, DistributedLock.class.getName());
        json.put(LOCK_PATH_KEY, lockPath);
        json.put(REF_COUNT_KEY, refCount.intValue());
        return json;
    }

    @Override
    public int release() {
        for(Lock lock: associatedLocks) {
            lock.release();
        }
        return refCount.decrementAndGet();
    }

    @Override
    public int addRef() {
        for(Lock lock: associatedLocks) {
            lock.addRef();
        }
        return refCount.incrementAndGet();
    }

    @Override
    public void addAssociatedLock(Lock lock) {
        associatedLocks.add(lock);
    }
}
