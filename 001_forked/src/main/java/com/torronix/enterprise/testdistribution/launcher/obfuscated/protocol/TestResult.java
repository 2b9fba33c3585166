/*
 * Carries a finished test's status and, optionally, the details of its failure.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import com.torronix.nullability.Nullable;

public final class TestResult {

    public enum ResultStatus {
        SUCCESSFUL, FAILED, ABORTED, SKIPPED
    }

    private final ResultStatus status;
    /**
     * Null when no failure is recorded, such as for a success.
     */
    private final @Nullable FailureDetails failure;

    private TestResult(ResultStatus status, @Nullable FailureDetails failure) {
        this.status = status;
        this.failure = failure;
    }

    public static TestResult create(ResultStatus status) {
        // Delegates with a null failure.
        return create(status, null);
    }

    public static TestResult create(ResultStatus status, @Nullable FailureDetails failure) {
        return new TestResult(status, failure);
    }

    @Override
    public String toString() {
        return "TestResult{status=" + status + ", failure=" + failure + "}";
    }
}
