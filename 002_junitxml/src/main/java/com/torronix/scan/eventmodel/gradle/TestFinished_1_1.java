/*
 * Immutable event saying one test of a task has ended, with failed and skipped flags and an
 * optional problem id; toString prints every field.
 */
package com.torronix.scan.eventmodel.gradle;

public final class TestFinished_1_1 {

    public final long task;
    public final long id;
    public final boolean failed;
    public final boolean skipped;
    /**
     * Boxed so that a test without a problem carries null, printed as problem=null.
     */
    public final Long problem;

    public TestFinished_1_1(long task, long id, boolean failed, boolean skipped, Long problem) {
        this.task = task;
        this.id = id;
        this.failed = failed;
        this.skipped = skipped;
        this.problem = problem;
    }

    @Override
    public String toString() {
        return "TestFinished_1_1{task=" + task + ", id=" + id + ", failed=" + failed + ", skipped=" + skipped + ", problem=" + problem + "}";
    }
}
