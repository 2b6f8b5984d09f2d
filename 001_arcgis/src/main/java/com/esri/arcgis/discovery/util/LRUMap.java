package com.esri.arcgis.discovery.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides the map that only holds a certain number of elements: the rest are discarded.
 * The map is thread safe and by default holds only the most recent 100 entries.
 */
public class LRUMap<K, V> implements Map<K, V> {

    /** The default maximum number of entries */
    public static final int MAX_SIZE = 100;
    /** The backing map */
    private Map<K, V> delegate = null;
    /** The max number of items to hold in this map, override using the constructor */
    private int maxSize = MAX_SIZE;

    /**
     * Creates a new, empty, LRU map that holds the most recent 100 elements.
     */
    public LRUMap() {
        this(MAX_SIZE);
    }

    /**
     * Creates a new, empty, LRU map that holds the most recent maxSize elements.
     * @param maxSize The maximum number of items to hold in this map.
     */
    public LRUMap(int maxSize) {
        delegate = Collections.synchronizedMap(new SizeLimitedMap<K, V>(maxSize));
        this.maxSize = maxSize;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return delegate.get(key);
    }

    @Override
    public V put(K key, V value) {
        return delegate.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return delegate.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        delegate.putAll(m);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public Set<K> keySet() {
        return delegate.keySet();
    }

    @Override
    public Collection<V> values() {
        return delegate.values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return delegate.entrySet();
    }

    /**
     * A map that limits the number of elements held.
     */
    private class SizeLimitedMap<K, V> extends LinkedHashMap<K, V> {

        private int limit = MAX_SIZE;

        SizeLimitedMap(int limit) {
            this.limit = limit;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > limit;
        }
    }
}
