package com.torronix.scan.plugin.internal.capture.exception;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps the throwables that events refer to, each under one id.
 */
public final class ExceptionDataStore {

    /**
     * This is an identity map, so two equal but distinct throwables get separate ids.
     */
    private final Map<Throwable, Long> ids = new IdentityHashMap<>();

    /**
     * Returns null for null, else the id the throwable is kept under; the same throwable gets the
     * same id.
     */
    public Long store(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Long id = ids.get(throwable);
        if (id == null) {
            // Entries are never removed, so ids run 0, 1, 2 in first-seen order.
            id = (long) ids.size();
            ids.put(throwable, id);
        }
        return id;
    }
}
