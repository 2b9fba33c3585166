/*
 * Registers the JUnit XML import reporter only when the running Gradle version reaches the minimum
 * that supports the import; on older versions nothing is registered and no import listeners exist.
 */
package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.enterprise.version.gradle.GradleVersions;
import com.torronix.scan.plugin.internal.capture.exception.ExceptionDataStore;
import com.torronix.scan.plugin.internal.capture.task.TaskKey;
import com.torronix.scan.plugin.internal.events.BuildEventSink;
import com.torronix.scan.plugin.internal.util.NodeIdStore;
import com.torronix.scan.plugin.internal.operations.registry.BuildOperationRegistry;

public class JUnitXmlGate {

    public static void registerIfSupported(BuildEventSink eventSink, BuildOperationRegistry operations, ExceptionDataStore exceptionDataStore, NodeIdStore<TaskKey> nodeIdStore, BuildAgentVersion gradleVersion) {
        // All arguments pass through unchanged; the version is forwarded too because the reporter
        // picks path accessors by version.
        if (gradleVersion.isAtLeast(GradleVersions.JUNIT_XML_IMPORT_SUPPORTED)) {
            JUnitXmlReporter.register(eventSink, operations, exceptionDataStore, nodeIdStore, gradleVersion);
        }
    }
}
