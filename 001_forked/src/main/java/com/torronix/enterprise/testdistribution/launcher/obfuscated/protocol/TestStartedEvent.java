/*
 * Marks a test node's start, with its descriptor and the id of the thread it started on.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import java.time.Instant;

public final class TestStartedEvent extends TestEvent {

    private final NodeDescriptor descriptor;
    /**
     * Thread id as a long, as Thread.getId returns it.
     */
    private final long threadId;

    private TestStartedEvent(Instant time, TestNode testId, NodeDescriptor descriptor, long threadId) {
        super(time, testId);
        this.descriptor = descriptor;
        this.threadId = threadId;
    }

    public static TestStartedEvent create(Instant time, TestNode testId, NodeDescriptor descriptor, long threadId) {
        return new TestStartedEvent(time, testId, descriptor, threadId);
    }

    @Override
    String fields() {
        return ", descriptor=" + descriptor + ", threadId=" + threadId;
    }
}
