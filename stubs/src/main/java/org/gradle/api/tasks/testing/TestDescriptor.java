// Stands in for Gradle, the host: only what this project uses.
package org.gradle.api.tasks.testing;

public final class TestDescriptor {

    private final String name;
    private final String className;
    private final String displayName;
    private final boolean composite;
    private final TestDescriptor parent;

    /**
     * Gradle's TestDescriptor is an interface the host implements; here callers construct
     * descriptors directly.
     */
    public TestDescriptor(String name, String className, String displayName, boolean composite, TestDescriptor parent) {
        this.name = name;
        this.className = className;
        this.displayName = displayName;
        this.composite = composite;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isComposite() {
        return composite;
    }

    public TestDescriptor getParent() {
        return parent;
    }
}
