package com.esri.arcgis.discovery.lock;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.distributed.DistributedLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;

/**
 * Base class for FSLock and DistributedLock class.
 */
public abstract class Lock {
    /**
     * Key name to retrieve type information.
     */
    protected static String TYPE;
    public static int counter;

    static {
        TYPE = unmask("\022\031\041\127");
    }

    // Restores a string that was XOR-masked with this class's key.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 102;
                break;
            case 1:
                key = 96;
                break;
            case 2:
                key = 81;
                break;
            case 3:
                key = 50;
                break;
            default:
                key = 74;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns a Lock instance from the specified JSONObject.
     * @param json The JSON representation of a lock.
     * @return The lock, or null if the type is not known.
     */
    public static Lock fromJSON(JSONObject json) {
        if(json.getString(TYPE).equals(FSLock.class.getName())) {
            return FSLock.fromJSON(json);
        } else if(json.getString(TYPE).equals(DistributedLock.class.getName())) {
            return DistributedLock.fromJSON(json);
        }
        return null;
    }

    /**
     * Returns a JSON representation of this lock.
     * @return The JSON representation.
     */
    public abstract JSONObject toJSON();

    /**
     * Releases the lock.
     * @return The lock reference count.
     */
    public abstract int release();

    /**
     * Add a reference to the lock.
     * @return The lock reference count.
     */
    public abstract int addRef();

    /**
     * Add a reference to an associated lock.
     * @param lock An associated Lock instance.
     */
    public abstract void addAssociatedLock(Lock lock);

}
