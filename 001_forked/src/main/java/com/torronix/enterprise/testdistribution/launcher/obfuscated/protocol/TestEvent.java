package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import java.time.Instant;

/**
 * A message about one test node, at the time it happened.
 */
public abstract class TestEvent implements OutboundMessage {

    private final Instant time;
    private final TestNode testId;

    TestEvent(Instant time, TestNode testId) {
        this.time = time;
        this.testId = testId;
    }

    public TestNode getTestId() {
        return testId;
    }

    /**
     * The fields of the kind, each as ", name=value".
     */
    abstract String fields();

    @Override
    public String toString() {
        // Each line starts with the simple class name, the time and the unique id, then the kind's
        // own fields: TestFinishedEvent{time=..., testId=..., result=...}.
        return getClass().getSimpleName() + "{time=" + time + ", testId=" + testId + fields() + "}";
    }
}
