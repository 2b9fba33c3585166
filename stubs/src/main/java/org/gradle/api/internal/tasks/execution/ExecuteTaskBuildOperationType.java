// Stands in for Gradle, the host: only what this project uses.
package org.gradle.api.internal.tasks.execution;

import org.gradle.internal.operations.BuildOperationType;

/**
 * The execution of a task.
 */
public final class ExecuteTaskBuildOperationType implements BuildOperationType<ExecuteTaskBuildOperationType.Details, Void> {

    private ExecuteTaskBuildOperationType() {
    }

    /**
     * Gradle declares Details as an interface; this stub is a concrete class callers construct
     * directly.
     */
    public static final class Details {

        private final String buildPath;
        private final String taskPath;
        private final long taskId;

        public Details(String buildPath, String taskPath, long taskId) {
            this.buildPath = buildPath;
            this.taskPath = taskPath;
            this.taskId = taskId;
        }

        public String getBuildPath() {
            return buildPath;
        }

        public String getTaskPath() {
            return taskPath;
        }

        public long getTaskId() {
            return taskId;
        }
    }
}
