package com.torronix.scan.plugin.internal.capture.task;

/**
 * Identifies a task of the build.
 */
public interface TaskKey {
}
