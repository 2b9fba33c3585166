/*
 * Marks a test node's end, carrying its TestResult.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import java.time.Instant;

public final class TestFinishedEvent extends TestEvent {

    private final TestResult result;

    private TestFinishedEvent(Instant time, TestNode testId, TestResult result) {
        super(time, testId);
        this.result = result;
    }

    public static TestFinishedEvent create(Instant time, TestNode testId, TestResult result) {
        return new TestFinishedEvent(time, testId, result);
    }

    @Override
    String fields() {
        // Appends the result text, including any failure details.
        return ", result=" + result;
    }
}
