package com.torronix.scan.plugin.internal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Assigns each key a new id, kept until the key is released.
 */
public final class NodeIdStore<K> {

    private final Map<K, Long> ids = new HashMap<>();
    private long nextId;

    public long assign(K key) {
        // An id is never handed out twice by one store. Assigning a key again gives it a new id
        // that replaces the old one.
        long id = nextId++;
        ids.put(key, id);
        return id;
    }

    public long require(K key) {
        Long id = ids.get(key);
        if (id == null) {
            throw new IllegalStateException("No id is assigned to " + key);
        }
        return id;
    }

    public void release(K key) {
        // Only the mapping is freed. The id is not handed out again.
        ids.remove(key);
    }
}
