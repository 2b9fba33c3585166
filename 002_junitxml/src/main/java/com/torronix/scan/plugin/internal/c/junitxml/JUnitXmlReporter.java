/*
 * Turns imported JUnit XML reports into test events on the build event sink, attributed to the
 * task that requested the import. Two build operation listeners share one map: the task-execution
 * start listener records each task's start time under its node id, and the progress listener, on
 * each import event, rebuilds the referenced task's node id, looks up that start time and streams
 * the reports through the parser. A nested adapter converts each parser callback into a started,
 * output or finished event carrying the task's numeric id.
 */
package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.enterprise.version.gradle.GradleVersions;
import com.torronix.junit.xml.streaming.parser.JUnitXmlParser;
import com.torronix.junit.xml.streaming.parser.TestXmlListener;
import com.torronix.scan.eventmodel.gradle.TestFinished_1_1;
import com.torronix.scan.eventmodel.gradle.TestOutput_1_0;
import com.torronix.scan.eventmodel.gradle.TestStarted_1_2;
import com.torronix.scan.plugin.internal.capture.exception.ExceptionDataStore;
import com.torronix.scan.plugin.internal.capture.task.TaskKey;
import com.torronix.scan.plugin.internal.capture.task.TaskNodeId;
import com.torronix.scan.plugin.internal.events.BuildEventSink;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.util.NodeIdStore;
import com.torronix.scan.plugin.internal.operations.registry.BuildOperationRegistry;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.internal.project.taskfactory.TaskIdentity;
import org.gradle.api.internal.tasks.execution.ExecuteTaskBuildOperationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JUnitXmlReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(JUnitXmlReporter.class);

    public static void register(BuildEventSink eventSink, BuildOperationRegistry operations,
                                ExceptionDataStore exceptionDataStore, NodeIdStore<TaskKey> nodeIdStore, BuildAgentVersion gradleVersion) {

        // Written on task start and only read on import, so an import for a task whose start was
        // never seen finds nothing here; entries are never removed.
        Map<TaskNodeId, Timestamp> taskExecutionTimes = new HashMap<>();

        operations.forType(ExecuteTaskBuildOperationType.class)
            // Store task start times
            .onStarted((op, details) -> {
                    Timestamp startedAt = op.startTime();
                    taskExecutionTimes.put(TaskNodeId.of(details.getBuildPath(), details.getTaskPath(), details.getTaskId()), startedAt);
                }
            );

        operations.anyType().onProgress(JUnitXmlImportEvent.class, (op, details, timestamp, importEvent) -> {
            // Built from the same build path, task path and task id triple used on task start, so
            // the map lookup matches only when both sides produce equal values.
            TaskNodeId currentTaskNodeId = nodeIdOf(importEvent.referenceTask(), gradleVersion);
            try {
                long currentTaskId = nodeIdStore.require(currentTaskNodeId);
                Timestamp taskStartTime = taskExecutionTimes.get(currentTaskNodeId);

                // No start time means the referenced task never ran as a task operation, for
                // example when the import task is run on its own, so parsing is skipped with an
                // error.
                if (taskStartTime == null) {
                    LOGGER.error("The JUnit XML import task cannot be invoked directly, please execute the respective test task instead.");
                    return;
                }

                XmlTestEventBridge listener = new XmlTestEventBridge(eventSink, currentTaskId);

                // The task start time is handed to the parser, and exceptions the parser extracts
                // are passed to the exception store.
                JUnitXmlParser.parse(
                    importEvent.reports(),
                    importEvent.configuration(),
                    taskStartTime,
                    listener,
                    exceptionDataStore::store
                );
            } catch (Exception e) {
                // Any failure, from the node id lookup or the parse, is logged and swallowed, so
                // it does not propagate out of the progress listener.
                LOGGER.error("There was an error while importing the JUnit XML", e);
            }
        });
    }

    private static TaskNodeId nodeIdOf(TaskIdentity<?> taskIdentity, BuildAgentVersion gradleVersion) {
        return TaskNodeId.of(buildPathOf(taskIdentity, gradleVersion), taskPathOf(taskIdentity, gradleVersion), taskIdentity.getId());
    }

    /**
     * Newer Gradle versions expose the path through a getter; older ones only through the field,
     * so the version decides which one to touch.
     */
    private static String buildPathOf(TaskIdentity<?> taskIdentity, BuildAgentVersion gradleVersion) {
        if (gradleVersion.isAtLeast(GradleVersions.TASK_IDENTITY_BUILD_PATH_GETTER)) {
            return taskIdentity.getBuildPath();
        }
        return taskIdentity.buildPath.getPath();
    }

    private static String taskPathOf(TaskIdentity<?> taskIdentity, BuildAgentVersion gradleVersion) {
        if (gradleVersion.isAtLeast(GradleVersions.TASK_IDENTITY_TASK_PATH_GETTER)) {
            return taskIdentity.getTaskPath();
        }
        return taskIdentity.projectPath.getPath();
    }

    /**
     * Built once per import, so every event it emits carries the same task id while the parser's
     * test and parent ids pass through untouched.
     */
    private static class XmlTestEventBridge implements TestXmlListener {
        private final BuildEventSink eventSink;

        private final long taskId;

        XmlTestEventBridge(BuildEventSink eventSink, long taskId) {
            this.eventSink = eventSink;
            this.taskId = taskId;
        }

        @Override
        public void onTestStarted(Timestamp timestamp, long id, Long parentId, String name, String className, boolean composite) {
            // The last two fields, which the live tracker fills with a pending count and a display
            // name, are always null for imported tests.
            eventSink.append(timestamp, new TestStarted_1_2(taskId, id, parentId, name, className, composite, null, null));
        }

        @Override
        public void onTestOutput(Timestamp timestamp, long id, String output, boolean stdErr) {
            eventSink.append(timestamp, new TestOutput_1_0(taskId, id, output, stdErr));
        }

        @Override
        public void onTestFinished(Timestamp timestamp, long id, boolean failed, boolean skipped, Long problemId) {
            eventSink.append(timestamp, new TestFinished_1_1(taskId, id, failed, skipped, problemId));
        }
    }
}
