package com.misarel.hellolua.aps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Delegates by key, in the order they were registered, so the first registered comes first.
 */
public class DelegateKeeper<K, V> {
    private final Map<K, V> mapper = new LinkedHashMap<K, V>();

    public synchronized void registerDelegate(K key, V delegate) {
        mapper.put(key, delegate);
    }

    public synchronized V getDelegate(K key) {
        return mapper.get(key);
    }

    public Map<K, V> getMapper() {
        return mapper;
    }
}
