package com.torronix.scan.plugin.internal.capture.testselection;

import com.torronix.scan.plugin.internal.capture.task.TaskKey;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The test counts per class stored for a task.
 */
public final class TestStateStore {

    private final Map<TaskKey, Map<String, Integer>> countsByTask = new HashMap<>();

    public void store(TaskKey task, Map<String, Integer> countsByClass) {
        // This replaces any counts already stored for the task. The map is kept as given.
        countsByTask.put(task, countsByClass);
    }

    /**
     * Hands on the task's counts, if any are stored.
     */
    public void read(TaskKey task, Consumer<Map<String, Integer>> consumer) {
        Map<String, Integer> counts = countsByTask.get(task);
        if (counts != null) {
            // The consumer is not called at all when nothing is stored, including after clear.
            consumer.accept(counts);
        }
    }

    public void clear(TaskKey task) {
        countsByTask.remove(task);
    }
}
