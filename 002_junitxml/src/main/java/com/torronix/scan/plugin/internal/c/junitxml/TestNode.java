package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.scan.plugin.internal.util.NodeIdStore;
import com.torronix.scan.plugin.internal.util.ReportSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests of one task: their ids and the outcome recorded for each.
 */
abstract class TestNode<T extends TestKey> {

    enum TestOutcome {
        SUCCESS, FAILURE, SKIPPED
    }

    final long taskId;
    /**
     * Each node has its own store, so test ids start again at 0 for every task.
     */
    final NodeIdStore<T> testIds = new NodeIdStore<>();
    private final Map<ReportSpec, TestOutcome> outcomes = new HashMap<>();

    TestNode(long taskId) {
        this.taskId = taskId;
    }

    /**
     * Keeps the outcome under the key's spelled-out identity. Returns false only when that key
     * already has that same outcome recorded.
     */
    boolean record(T key, TestOutcome outcome) {
        // Two distinct keys that spell out equal specs share one outcome entry.
        ReportSpec identity = new ReportSpec();
        key.writeTo(identity);
        // put returns the previous outcome, and enum constants compare by identity. Recording
        // FAILURE then SUCCESS returns true both times, and a second SUCCESS returns false.
        return outcomes.put(identity, outcome) != outcome;
    }
}
