/*
 * Immutable key for a task made of its build path, task path and numeric id. equals and hashCode
 * both use all three, so equal keys hash alike and the key can index hash maps such as the
 * NodeIdStore the tests fill.
 */
package com.torronix.scan.plugin.internal.capture.task;

import java.util.Objects;

/**
 * A task by its build path, task path and the host's task id.
 */
public final class TaskNodeId implements TaskKey {

    private final String buildPath;
    private final String taskPath;
    private final long taskId;

    private TaskNodeId(String buildPath, String taskPath, long taskId) {
        this.buildPath = buildPath;
        this.taskPath = taskPath;
        this.taskId = taskId;
    }

    public static TaskNodeId of(String buildPath, String taskPath, long taskId) {
        return new TaskNodeId(buildPath, taskPath, taskId);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also turns down null, so equals(null) is false.
        if (!(o instanceof TaskNodeId)) {
            return false;
        }
        TaskNodeId other = (TaskNodeId) o;
        // Both paths must be non-null, since equals is called on them.
        return buildPath.equals(other.buildPath) && taskPath.equals(other.taskPath) && taskId == other.taskId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(buildPath, taskPath, taskId);
    }

    @Override
    public String toString() {
        return "TaskNodeId{buildPath=" + buildPath + ", taskPath=" + taskPath + ", taskId=" + taskId + "}";
    }
}
