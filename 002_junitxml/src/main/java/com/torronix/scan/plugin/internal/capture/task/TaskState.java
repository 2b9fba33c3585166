package com.torronix.scan.plugin.internal.capture.task;

/**
 * What the plugin attaches to a task's execution operation: the task's key and its node id.
 */
public final class TaskState {

    /**
     * Fixed at creation. Listeners look this up by class with Handle.find, on this operation or
     * its descendants.
     */
    private final TaskKey key;
    private final long taskId;

    private TaskState(TaskKey key, long taskId) {
        this.key = key;
        this.taskId = taskId;
    }

    public static TaskState of(TaskKey key, long taskId) {
        return new TaskState(key, taskId);
    }

    public TaskKey key() {
        return key;
    }

    public long taskId() {
        return taskId;
    }
}
