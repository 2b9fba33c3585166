package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

/**
 * A node of the test plan, named by its unique id.
 */
public final class TestNode {

    private final String uniqueId;

    private TestNode(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public static TestNode create(String uniqueId) {
        return new TestNode(uniqueId);
    }

    @Override
    public String toString() {
        // Only the bare unique id, since events print it inside their own lines.
        return uniqueId;
    }
}
