/*
 * Describes a test-plan node when it starts: its kind, its names and its parent node.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import com.torronix.nullability.Nullable;

public final class NodeDescriptor {

    public enum NodeType {
        CLASS, TEST, ENGINE, OTHER
    }

    private final NodeType type;
    /**
     * Reporting name and display name are kept apart, as JUnit supplies them separately.
     */
    private final String reportingName;
    private final String displayName;
    /**
     * May be null; printed as "null" then.
     */
    private final @Nullable TestNode parent;

    private NodeDescriptor(NodeType type, String reportingName, String displayName, @Nullable TestNode parent) {
        this.type = type;
        this.reportingName = reportingName;
        this.displayName = displayName;
        this.parent = parent;
    }

    public static NodeDescriptor create(NodeType type, String reportingName, String displayName, @Nullable TestNode parent) {
        return new NodeDescriptor(type, reportingName, displayName, parent);
    }

    @Override
    public String toString() {
        // The parent prints as its unique id, through TestNode.toString.
        return "NodeDescriptor{type=" + type + ", reportingName=" + reportingName + ", displayName=" + displayName + ", parent=" + parent + "}";
    }
}
