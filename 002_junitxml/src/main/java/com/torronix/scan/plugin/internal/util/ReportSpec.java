package com.torronix.scan.plugin.internal.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The spelled-out identity of a key: the values put, in order. Equal specs name the same key.
 */
public final class ReportSpec {

    /**
     * put("true") and put(true) give unequal specs, since a String never equals a Boolean.
     */
    private final List<Object> values = new ArrayList<>();

    public void put(String value) {
        values.add(value);
    }

    public void put(boolean value) {
        values.add(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReportSpec && values.equals(((ReportSpec) o).values);
    }

    @Override
    public int hashCode() {
        // The hash comes from the same list equals compares, so specs work as HashMap keys. A spec
        // changed after being used as a key can no longer be found.
        return values.hashCode();
    }
}
