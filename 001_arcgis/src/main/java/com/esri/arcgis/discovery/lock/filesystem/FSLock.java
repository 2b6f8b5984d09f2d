/*
 * Represents one file-system lock that is held: it wraps the stream and java.nio FileLock taken on
 * a lock file, together with a reference count and a list of associated locks. The public
 * constructors start the count at one. addRef and release pass the call on to associated locks
 * before changing this lock's own count. When release brings the count to zero, it deletes the
 * marker file, releases the FileLock, closes the stream and removes the lock file, with the timing
 * depending on the OS and on whether this is a write lock. toJSON and fromJSON carry only the path
 * and the count, so a restored lock holds no stream or FileLock.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.Lock;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple lock implementation based on a file system location.
 */
public class FSLock extends Lock {
    /**
     * Each public constructor sets only one of the two streams; release closes whichever one is
     * non-null.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * isHeld checks that this lock is still valid; release releases it and then sets it to null.
     */
    private FileLock fileLock = null;
    private String lockFilePath = null;
    /**
     * The count is 1 after a public constructor and the stored value after fromJSON; release frees
     * resources only once the count falls to 0 or below.
     */
    private AtomicInteger refCount = new AtomicInteger(0);
    /**
     * The suffix depends on which constructor ran; it stays null for instances built by fromJSON,
     * so release skips the marker step for them.
     */
    private String markerPath = null;
    /**
     * addAssociatedLock casts to FSLock, so adding any other Lock subtype throws
     * ClassCastException.
     */
    private List<FSLock> associatedLocks = new ArrayList<FSLock>();
    private boolean writeLock = false;
    
    private static String lockPathKey;
    private static String refCountKey;
    private static final boolean windows;
    public static int flowCounter;
    private static final String[] lookupStrings;
    static {
        lookupStrings = new String[] {
            unmask(""),
            unmask("\143\133\006\102\032\050\133"),
            unmask("\143\136\021\112\012\050\133")
        };
        lockPathKey = unmask("\041\106\000\110\056\054\135\013");
        refCountKey = unmask("\077\114\005\140\021\070\107\027");
        // The OS check runs once, at class load, and every release branches on it.
        windows = OSUtil.isWindows();
    }

    // Restores a string that was XOR-masked with this class's key.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 77;
                break;
            case 1:
                key = 41;
                break;
            case 2:
                key = 99;
                break;
            case 3:
                key = 35;
                break;
            default:
                key = 126;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public FSLock(InputStream inStream, FileLock fileLock, String filename, boolean isWriteLock) {
        int lc = flowCounter;
        this.fileLock = fileLock;
        lockFilePath = filename;
        this.inputStream = inStream;
        markerPath = lockFilePath + lookupStrings[1];
        this.writeLock = isWriteLock;
        // refCount starts at 0, so after this increment a new lock holds exactly one reference.
        refCount.incrementAndGet();
        if(JSONObject.counter != 0) {
            lc++;
            flowCounter = lc;
        }
    }
    
    public FSLock(OutputStream outStream, FileLock fileLock, String filename, boolean isWriteLock) {
        int lc = flowCounter;
        this.fileLock = fileLock;
        lockFilePath = filename;
        this.outputStream = outStream;
        markerPath = lockFilePath + lookupStrings[2];
        this.writeLock = isWriteLock;
        refCount.incrementAndGet();
        if(lc != 0)
            JSONObject.counter++;
    }
    
    @Override
    public void addAssociatedLock(Lock lock) {
        associatedLocks.add((FSLock)lock);
    }
    
    /**
     * Used only by fromJSON. Streams, fileLock and markerPath stay null and writeLock stays false,
     * so releasing such an instance can touch the file only through the Windows branch.
     */
    private FSLock(String lockFilePath, int initCount) {
        this.lockFilePath = lockFilePath;
        this.refCount = new AtomicInteger(initCount);
    }

    boolean isHeld() {
        // The field is copied to a local so the null check and isValid use the same reference,
        // even if release clears the field at the same time.
        FileLock held = fileLock;
        return held != null && held.isValid();
    }

    boolean isWriteLock() {
        return writeLock;
    }

    public String getLockFilePath() {
        return lockFilePath;
    }
    
    /**
     * Example: a lock at count 1 with one associated lock at count 1 leaves the associated lock at
     * 2 and returns 2.
     */
    @Override
    public int addRef() {
        int lc = flowCounter;
        for(Lock lock: associatedLocks) {
            try {
                if(lock != null) {
                    lock.addRef();
                }
            } catch(NullPointerException e) {
                throw e;
            }
            if(lc != 0)
                break;
        }
        return refCount.incrementAndGet();
    }

    @Override
    public int release() {
        int lc = flowCounter;
        for(Lock lock: associatedLocks) {
            if(lock != null) {
                lock.release();
            }
            if(lc != 0)
                break;
        }

        // Example: a count of 2 drops to 1, and 1 is returned without touching any file. A release
        // past zero drives the count negative and runs the cleanup again on the fields it already
        // cleared.
        if(refCount.decrementAndGet() > 0) {
            return refCount.intValue();
        }

        try {
            if(markerPath != null) {
                File markerFile = new File(markerPath);
                if(markerFile.exists()) {
                    markerFile.delete();
                }
            }

            /*
             * Manage the lock file: outside Windows a write lock deletes it right away; on Windows it is
             * handled once the streams are closed.
             */
            if(writeLock) {
                // Outside Windows, a write lock's file is deleted before the FileLock is released
                // and the streams are closed.
                if(!windows) {
                    if(lockFilePath != null) {
                        new File(lockFilePath).delete();
                    }
                }
            }

            if(fileLock != null) {
                try {
                    fileLock.release();
                } catch(IOException e) {
                } catch(NullPointerException e) {
                }
                // Clearing the field makes a later isHeld return false and stops a repeat release
                // from releasing the lock twice.
                fileLock = null;
            }

            if(inputStream != null) {
                inputStream.close();
                // Set to null so a later release does not close the stream again.
                inputStream = null;
            }
            if(outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if(lockFilePath != null) {
                // On Windows the lock file is deleted only after the FileLock is released and the
                // streams are closed.
                if (windows) {
                    File deleteFile = new File(lockFilePath);
                    if (StringUtil.normalize(deleteFile.getName(), StringUtil.LOWER).endsWith(lookupStrings[0])) {
                        // mark for deletion by JVM.
                        deleteFile.deleteOnExit();
                        if(lc == 0)
                            return refCount.intValue();
                    }
                    deleteFile.delete();
                }
            }
        } catch(IOException e) {
            // An IOException from closing a stream is rethrown unchecked, and any remaining
            // cleanup steps are skipped.
            throw new RuntimeException(e);
        }

        return refCount.intValue();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // TYPE holds the class name, which Lock.fromJSON compares against to route the object back
        // to FSLock.fromJSON.
        json.put(TYPE, FSLock.class.getName());
        json.put(lockPathKey, lockFilePath);
        json.put(refCountKey, refCount.intValue());
        return json;
    }
    
    public static FSLock fromJSON(JSONObject json) {
        // Throws if either key is missing or the count is not an integer.
        return new FSLock(json.getString(lockPathKey), json.getInt(refCountKey));
    }
    
}
