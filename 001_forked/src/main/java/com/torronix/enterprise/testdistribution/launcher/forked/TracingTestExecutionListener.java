/*
 * Each callback calls logCall and then forwards its unchanged arguments to the delegate, so the
 * delegate always runs with the interrupt flag cleared. The message is passed as a supplier and
 * only formatted when a warning is actually printed, so calls on an uninterrupted thread pay no
 * formatting cost.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.function.Supplier;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.reporting.ReportEntry;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

/**
 * Delegating listener that clears, and warns about, an interrupted status set when a callback is entered.
 */
class TracingTestExecutionListener implements TestExecutionListener {

    private final TestExecutionListener delegate;

    TracingTestExecutionListener(TestExecutionListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void testPlanExecutionStarted(TestPlan testPlan) {
        logCall(() -> String.format("testPlanExecutionStarted(testPlan = %s)", testPlan));
        delegate.testPlanExecutionStarted(testPlan);
    }

    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        logCall(() -> String.format("testPlanExecutionFinished(testPlan = %s)", testPlan));
        delegate.testPlanExecutionFinished(testPlan);
    }

    @Override
    public void dynamicTestRegistered(TestIdentifier testIdentifier) {
        logCall(() -> String.format("dynamicTestRegistered(testIdentifier = %s)", testIdentifier));
        delegate.dynamicTestRegistered(testIdentifier);

    }

    @Override
    public void executionSkipped(TestIdentifier testIdentifier, String reason) {
        logCall(() -> String.format("executionSkipped(testIdentifier = %s, reason = %s)", testIdentifier, reason));
        delegate.executionSkipped(testIdentifier, reason);
    }

    @Override
    public void executionStarted(TestIdentifier testIdentifier) {
        logCall(() -> String.format("executionStarted(testIdentifier = %s)", testIdentifier));
        delegate.executionStarted(testIdentifier);
    }

    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        logCall(() -> String.format("executionFinished(testIdentifier = %s, testExecutionResult = %s)", testIdentifier, testExecutionResult));
        delegate.executionFinished(testIdentifier, testExecutionResult);
    }

    @Override
    public void reportingEntryPublished(TestIdentifier testIdentifier, ReportEntry entry) {
        logCall(() -> String.format("reportingEntryPublished(testIdentifier = %s, entry = %s)", testIdentifier, entry));
        delegate.reportingEntryPublished(testIdentifier, entry);
    }

    /**
     * Thread.interrupted both tests and clears the flag, so the warning is printed at most once
     * per interrupt. It goes straight to standard error.
     */
    private static void logCall(Supplier<String> message) {
        if (Thread.interrupted()) {
            System.err.println("WARNING: Cleared interrupted status in " + message.get());
        }
    }
}
