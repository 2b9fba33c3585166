/*
 * Drives a build-operation registry by hand to exercise the JUnit XML import and the test capture
 * listeners together. All listeners are registered first, then operations are fed as started,
 * progress and finished calls keyed by a caller-chosen id, each child naming its parent's id, so
 * the tree is task 1, root suite 2, class 3 and tests 4 and 5. The task-start hook and
 * JUnitXmlGate share one NodeIdStore of task keys.
 */
package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.junit.xml.streaming.parser.JUnitXmlParser;
import com.torronix.scan.plugin.internal.capture.exception.ExceptionDataStore;
import com.torronix.scan.plugin.internal.capture.task.TaskKey;
import com.torronix.scan.plugin.internal.capture.task.TaskNodeId;
import com.torronix.scan.plugin.internal.capture.task.TaskState;
import com.torronix.scan.plugin.internal.capture.testselection.TestStateStore;
import com.torronix.scan.plugin.internal.events.BuildEventSink;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.operations.registry.BuildOperationRegistry;
import com.torronix.scan.plugin.internal.util.NodeIdStore;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.gradle.api.internal.project.taskfactory.TaskIdentity;
import org.gradle.api.internal.tasks.execution.ExecuteTaskBuildOperationType;
import org.gradle.api.internal.tasks.testing.operations.ExecuteTestBuildOperationType;
import org.gradle.api.tasks.testing.TestDescriptor;
import org.gradle.api.tasks.testing.TestOutputEvent;
import org.gradle.api.tasks.testing.TestResult;

/**
 * Runs this part's two jobs once. As the plugin, it registers the JUnit XML import and the test
 * operation capture on a registry, with a sink that prints every event with its time. As the host
 * (the Gradle stand-in in stubs/), it runs task :test, whose tests are one class with a passing
 * test that prints a line and a failing test, then task :integrationTest, which runs no test
 * operations, and then an import operation that reports the JUnit XML files given as arguments
 * for :integrationTest.
 */
final class JUnitXmlExample {

    public static void main(String[] args) {
        BuildOperationRegistry operations = new BuildOperationRegistry();
        // Every event from both registrations goes through this one lambda to standard output,
        // prefixed with its timestamp.
        BuildEventSink sink = (timestamp, event) -> System.out.println(timestamp + " " + event);
        ExceptionDataStore exceptionDataStore = new ExceptionDataStore();
        // The same store instance is used by the task-start hook and handed to JUnitXmlGate.
        NodeIdStore<TaskKey> taskIds = new NodeIdStore<>();
        BuildAgentVersion gradleVersion = BuildAgentVersion.of("8.10");

        // Registered before any operation starts, so the starts of :test and :integrationTest
        // reach it.
        operations.forType(ExecuteTaskBuildOperationType.class).onStarted((handle, task) -> {
            // For :test this is the key (":", ":test", 42).
            TaskNodeId key = TaskNodeId.of(task.getBuildPath(), task.getTaskPath(), task.getTaskId());
            handle.attach(TaskState.of(key, taskIds.assign(key)));
        });
        JUnitXmlGate.registerIfSupported(sink, operations, exceptionDataStore, taskIds, gradleVersion);
        TestOperationTracker.registerTestListeners(sink, operations, exceptionDataStore, sink, new TestStateStore(), gradleVersion);

        // The root suite is composite with no class name and no parent; the class names it as
        // parent, and each test names the class.
        TestDescriptor root = new TestDescriptor("Gradle Test Run :test", null, null, true, null);
        TestDescriptor testClass = new TestDescriptor("com.acme.CalculatorTest", "com.acme.CalculatorTest", "CalculatorTest", true, root);
        // Parent ids are boxed longs, null for a top-level operation.
        operations.started(1, null, new ExecuteTaskBuildOperationType.Details(":", ":test", 42), now());
        operations.started(2, 1L, new ExecuteTestBuildOperationType.Details(root), now());
        operations.started(3, 2L, new ExecuteTestBuildOperationType.Details(testClass), now());
        // Its display name differs from its method name, while the second test keeps both equal.
        operations.started(4, 3L, new ExecuteTestBuildOperationType.Details(new TestDescriptor("adds()", testClass.getName(), "adds one and one", false, testClass)), now());
        // Output arrives as progress on the test's own id, before that test finishes.
        operations.progress(4, new ExecuteTestBuildOperationType.Output(new TestOutputEvent(TestOutputEvent.Destination.StdOut, "1 + 1 = 2\n")), now());
        operations.finished(4, new ExecuteTestBuildOperationType.Result(new TestResult(TestResult.ResultType.SUCCESS, null)), null, now());
        operations.started(5, 3L, new ExecuteTestBuildOperationType.Details(new TestDescriptor("subtracts()", testClass.getName(), "subtracts()", false, testClass)), now());
        operations.finished(5, new ExecuteTestBuildOperationType.Result(new TestResult(TestResult.ResultType.FAILURE, new AssertionError("expected: <1> but was: <2>"))), null, now());
        // Finishes run in reverse of starts, so each parent closes after its children; the class
        // and suite report FAILURE without an exception of their own.
        operations.finished(3, new ExecuteTestBuildOperationType.Result(new TestResult(TestResult.ResultType.FAILURE, null)), null, now());
        operations.finished(2, new ExecuteTestBuildOperationType.Result(new TestResult(TestResult.ResultType.FAILURE, null)), null, now());
        operations.finished(1, null, null, now());
        // Task 43 starts and finishes with no test operations beneath it.
        operations.started(6, null, new ExecuteTaskBuildOperationType.Details(":", ":integrationTest", 43), now());
        operations.finished(6, null, null, now());

        // Its details are only a string, and it has no parent id.
        operations.started(7, null, "Import JUnit XML reports for :integrationTest", now());
        // Build path, task path and id match task 43, so the import refers to :integrationTest;
        // each argument becomes one File, and with no arguments the list is empty.
        operations.progress(7, JUnitXmlImportEvent.of(new TaskIdentity<>(":", ":integrationTest", 43),
            Arrays.stream(args).map(File::new).collect(Collectors.toList()), JUnitXmlParser.Configuration.of(true)), now());
        operations.finished(7, null, null, now());
    }

    /**
     * Wall-clock milliseconds, so events within one run can share a timestamp.
     */
    private static Timestamp now() {
        return Timestamp.of(System.currentTimeMillis());
    }
}
