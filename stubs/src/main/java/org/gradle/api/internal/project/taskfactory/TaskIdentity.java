// Stands in for Gradle, the host: only what this project uses.
package org.gradle.api.internal.project.taskfactory;

public final class TaskIdentity<T> {

    public final Path buildPath;
    public final Path projectPath;
    private final long id;

    /**
     * The task path is handed in once: older hosts expose it only through the projectPath field,
     * newer ones through getTaskPath().
     */
    public TaskIdentity(String buildPath, String taskPath, long id) {
        this.buildPath = new Path(buildPath);
        this.projectPath = new Path(taskPath);
        this.id = id;
    }

    public String getBuildPath() {
        return buildPath.getPath();
    }

    public String getTaskPath() {
        return projectPath.getPath();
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
