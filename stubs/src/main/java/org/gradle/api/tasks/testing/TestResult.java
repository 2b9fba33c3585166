// Stands in for Gradle, the host: only what this project uses.
package org.gradle.api.tasks.testing;

public final class TestResult {

    public enum ResultType {
        SUCCESS, FAILURE, SKIPPED
    }

    private final ResultType resultType;
    private final Throwable exception;

    /**
     * Gradle's TestResult also reports times, counts and a list of exceptions; this stub has none.
     */
    public TestResult(ResultType resultType, Throwable exception) {
        this.resultType = resultType;
        this.exception = exception;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public Throwable getException() {
        return exception;
    }
}
