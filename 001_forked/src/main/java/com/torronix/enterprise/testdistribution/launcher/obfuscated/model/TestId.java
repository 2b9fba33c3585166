/*
 * Wraps a test's unique id string and gives it value equality.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

import java.util.Objects;

/**
 * The unique id of a test.
 */
public final class TestId {

    private final String value;

    private TestId(String value) {
        this.value = value;
    }

    public static TestId create(String value) {
        return new TestId(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Two ids are equal when their strings are equal.
        return o instanceof TestId && value.equals(((TestId) o).value);
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so ids deduplicate in hash-based sets such
        // as the expected ids.
        return Objects.hashCode(value);
    }
}
