package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;

/**
 * Represents an on-disk lock.
 */
public class Lock {

    /**
     * Stream held for a lock acquired by a reader (a writer uses the output stream)
     */
    private InputStream inputStream = null;
    /**
     * Stream held for a lock acquired by a writer (a reader uses the input stream)
     */
    private OutputStream outputStream = null;
    /**
     * The actual native lock representing the file lock
     */
    private FileLock fileLock = null;
    /**
     * The path of the file represented by the lock
     */
    private String lockFilePath = null;
    /**
     * Number of references to this lock
     */
    private volatile int refCount = 0;
    /**
     * A backup path, deleted when the lock is released
     */
    private String backupPath = null;
    private static String lockPathKey;
    private static String refCountKey;
    private static final String[] strings;

    static {
        // Decodes the string table and the JSON keys; each character is XORed with a repeating five-value key
        int[] key = { 60, 62, 11, 107, 73 };
        String[] encoded = { "", "", "\120\121\150\000\031\135\112\143", "\116\133\155\050\046\111\120\177" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = new String[] { decoded[0], decoded[1] };
        lockPathKey = decoded[2];
        refCountKey = decoded[3];
    }

    /**
     * The constructor receives the input stream held for the lock by a reader,
     * the native file lock that was acquired for this file
     * and the absolute path for file/dir lock
     */
    public Lock(InputStream inStream, FileLock fileLock, String filename) {
        this.fileLock = fileLock;
        this.lockFilePath = filename;
        this.inputStream = inStream;
        refCount++;
    }

    /**
     * The constructor receives the output stream held for the lock by a writer,
     * the native file lock that was acquired for this file
     * and the absolute path for file/dir lock
     */
    public Lock(OutputStream outStream, FileLock fileLock, String filename) {
        this.fileLock = fileLock;
        this.lockFilePath = filename;
        this.outputStream = outStream;
        backupPath = filename + strings[1];
        refCount++;
    }

    /**
     * Used by fromJSON to restore a lock from its path and reference count
     */
    private Lock(String filename, int refCount) {
        this.lockFilePath = filename;
        this.refCount = refCount;
    }

    public String getLockFilePath() {
        return lockFilePath;
    }

    /**
     * Increases the reference count of this lock.
     *
     * @return the new reference count
     */
    public int addRef() {
        refCount++;
        return refCount;
    }

    /**
     * Decreases the reference count and, when it drops to zero, deletes the
     * backup file, releases the native lock, closes the streams and deletes
     * the lock file.
     *
     * @return the remaining reference count
     */
    public int release() {

        --refCount;
        if (refCount <= 0) {
            try {
                // Delete the backup
                if (backupPath != null && new File(backupPath).exists()) {
                    new File(backupPath).delete();
                }

                // Release the lock
                if (fileLock != null) {
                    try {
                        fileLock.release();
                    } catch (IOException | NullPointerException ex) {
                        // Do nothing, as no one can do anything about it
                    }
                    fileLock = null;
                }

                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }

                // Files with the lock suffix are deleted on exit, any other file at once
                if (lockFilePath != null) {

                    File f = new File(lockFilePath);

                    if (StringUtil.normalize(f.getName(), StringUtil.LOWER).endsWith(strings[0])) {
                        f.deleteOnExit();
                    } else {
                        f.delete();
                    }
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }

        }
        return refCount;
    }

    /**
     * Saves the lock path and the current reference count as JSON.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(lockPathKey, lockFilePath);
        json.put(refCountKey, refCount);
        return json;
    }

    /**
     * Recreates a lock from its JSON form.
     *
     * @param lockJSON A json representation of the lock to create.
     */
    public static Lock fromJSON(JSONObject lockJSON) {
        return new Lock(lockJSON.getString(lockPathKey), lockJSON.getInt(refCountKey));
    }

    // Helper methods
    private boolean deleteByRename(String path) {
        try {
            String tempFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), null).getAbsolutePath();
            String temp = tempFile.substring(0, tempFile.lastIndexOf(File.separator));
            File renamedLock = new File(temp);
            File theLock = new File(path);
            if (!theLock.renameTo(renamedLock)) {
                return false;
            }
            if (!theLock.delete()) {
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }
}
