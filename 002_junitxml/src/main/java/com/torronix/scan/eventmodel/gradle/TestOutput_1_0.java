/*
 * Immutable event carrying one piece of a test's output, tied to a task id and test id, with
 * stdErr telling which of the two streams it came from.
 */
package com.torronix.scan.eventmodel.gradle;

public final class TestOutput_1_0 {

    public final long task;
    public final long id;
    public final String output;
    public final boolean stdErr;

    public TestOutput_1_0(long task, long id, String output, boolean stdErr) {
        this.task = task;
        this.id = id;
        this.output = output;
        this.stdErr = stdErr;
    }

    @Override
    public String toString() {
        return "TestOutput_1_0{task=" + task + ", id=" + id + ", output=" + output + ", stdErr=" + stdErr + "}";
    }
}
