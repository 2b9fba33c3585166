// Stands in for Gradle, the host: only what this project uses.
package org.gradle.api.internal.project.taskfactory;

public final class TaskIdentity<T> {

    public final Path buildPath;
    public final Path projectPath;
    private final String taskPath;
    private final long id;

    public TaskIdentity(String buildPath, String projectPath, String taskPath, long id) {
        this.buildPath = new Path(buildPath);
        this.projectPath = new Path(projectPath);
        this.taskPath = taskPath;
        this.id = id;
    }

    public String getBuildPath() {
        return buildPath.getPath();
    }

    public String getTaskPath() {
        return taskPath;
    }

    public long getId() {
        return id;
    }

    public static final class Path {

        private final String path;

        Path(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
