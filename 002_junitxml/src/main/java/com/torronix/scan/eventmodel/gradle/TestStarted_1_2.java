/*
 * Immutable event announcing a test or a group of tests of a task, with its id, its parent's id
 * and its names; toString prints every field in declaration order, and the capture tests compare
 * that text.
 */
package com.torronix.scan.eventmodel.gradle;

public final class TestStarted_1_2 {

    public final long task;
    public final long id;
    /**
     * Null for a top-level node, as the tests expect for report suites and for the outermost test
     * class.
     */
    public final Long parent;
    public final String name;
    public final String className;
    public final boolean composite;
    public final Integer pendingCount;
    public final String displayName;

    public TestStarted_1_2(long task, long id, Long parent, String name, String className, boolean composite, Integer pendingCount, String displayName) {
        this.task = task;
        this.id = id;
        this.parent = parent;
        this.name = name;
        this.className = className;
        this.composite = composite;
        this.pendingCount = pendingCount;
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "TestStarted_1_2{task=" + task + ", id=" + id + ", parent=" + parent + ", name=" + name + ", className=" + className
            + ", composite=" + composite + ", pendingCount=" + pendingCount + ", displayName=" + displayName + "}";
    }
}
