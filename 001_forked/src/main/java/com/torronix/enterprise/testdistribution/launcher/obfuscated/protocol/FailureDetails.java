/*
 * Wraps the SerializedThrowable of a failed test; TestFailureConverter builds it with either a
 * whole or a trimmed trace.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.SerializedThrowable;

/**
 * The throwable a test failed with, its stack trace trimmed or whole.
 */
public final class FailureDetails {

    private final SerializedThrowable throwable;

    private FailureDetails(SerializedThrowable throwable) {
        this.throwable = throwable;
    }

    public static FailureDetails create(SerializedThrowable throwable) {
        return new FailureDetails(throwable);
    }

    @Override
    public String toString() {
        // Included in a TestResult's text when the result carries a failure.
        return "FailureDetails{throwable=" + throwable + "}";
    }
}
