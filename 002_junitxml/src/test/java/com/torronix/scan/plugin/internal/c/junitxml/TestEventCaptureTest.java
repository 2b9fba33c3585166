/*
 * Wires the plugin's listeners onto a hand-driven BuildOperationRegistry and checks the events
 * they append. register installs a task-execution listener that attaches a TaskState with an id
 * from taskIds, then the JUnit XML gate and the test operation tracker. The helpers replay
 * operations with fixed times in whole seconds. Appended events are logged as the seconds of their
 * timestamp plus toString, output sink events with an output prefix, so each test compares plain
 * strings.
 */
package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.junit.xml.streaming.parser.JUnitXmlParser;
import com.torronix.scan.plugin.internal.capture.exception.ExceptionDataStore;
import com.torronix.scan.plugin.internal.capture.task.TaskKey;
import com.torronix.scan.plugin.internal.capture.task.TaskNodeId;
import com.torronix.scan.plugin.internal.capture.task.TaskState;
import com.torronix.scan.plugin.internal.capture.testselection.TestStateStore;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.operations.registry.BuildOperationRegistry;
import com.torronix.scan.plugin.internal.util.NodeIdStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.gradle.api.internal.project.taskfactory.TaskIdentity;
import org.gradle.api.internal.tasks.execution.ExecuteTaskBuildOperationType;
import org.gradle.api.internal.tasks.testing.operations.ExecuteTestBuildOperationType;
import org.gradle.api.tasks.testing.TestDescriptor;
import org.gradle.api.tasks.testing.TestOutputEvent;
import org.gradle.api.tasks.testing.TestResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both jobs through the registry, with the plugin's set-up: the JUnit XML import and the test
 * operation capture.
 */
class TestEventCaptureTest {

    /**
     * The expectations read the arguments as name, class name, display name, composite and parent;
     * ROOT never shows up as an event, and CLASS appears with parent null.
     */
    private static final TestDescriptor ROOT = new TestDescriptor("Gradle Test Run :test", null, null, true, null);
    private static final TestDescriptor CLASS = new TestDescriptor("Calc", "Calc", "Calc", true, ROOT);

    @TempDir
    Path reports;

    private final BuildOperationRegistry operations = new BuildOperationRegistry();
    /**
     * Shared with the gate, so a test can assign a task id without running the task.
     */
    private final NodeIdStore<TaskKey> taskIds = new NodeIdStore<>();
    private final List<String> events = new ArrayList<>();

    private void register(String gradleVersion) {
        // One store for both listeners, so problem ids within a registration count from 0 across
        // import and test capture.
        ExceptionDataStore exceptionDataStore = new ExceptionDataStore();
        operations.forType(ExecuteTaskBuildOperationType.class).onStarted((handle, task) -> {
            TaskNodeId key = TaskNodeId.of(task.getBuildPath(), task.getTaskPath(), task.getTaskId());
            // Ids are handed out in start order, so the first task run gets 0, the task value in
            // every expected event.
            handle.attach(TaskState.of(key, taskIds.assign(key)));
        });
        JUnitXmlGate.registerIfSupported(this::append, operations, exceptionDataStore, taskIds, BuildAgentVersion.of(gradleVersion));
        // Output sink events carry no time but an output prefix, which sets them apart from
        // appended events.
        TestOperationTracker.registerTestListeners(this::append, operations, exceptionDataStore,
            (time, event) -> events.add("output " + event), new TestStateStore(), BuildAgentVersion.of(gradleVersion));
    }

    private void append(Timestamp time, Object event) {
        // Cuts the first 17 characters of the ISO form, leaving seconds and fraction: at(0) gives
        // 00Z and 1500 milliseconds give 01.500Z.
        events.add(time.toString().substring(17) + " " + event);
    }

    private static Timestamp at(long second) {
        return Timestamp.of(second * 1000);
    }

    private void runTask(long taskId) {
        // The task runs from 0 to 9 with no result, and its handle is gone once it finishes.
        operations.started(taskId, null, new ExecuteTaskBuildOperationType.Details(":", ":test", taskId), at(0));
        operations.finished(taskId, null, null, at(9));
    }

    /**
     * Returns what was logged.
     */
    private String importReport(String taskPath, String report) throws IOException {
        // Named by event count, so a repeat import with nothing appended in between rewrites the
        // same file, which Files.write does by default.
        File file = reports.resolve("TEST-" + events.size() + ".xml").toFile();
        Files.write(file.toPath(), report.getBytes(StandardCharsets.UTF_8));
        PrintStream originalErr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Swapped for the import only and restored in the finally block even if a listener throws.
        System.setErr(new PrintStream(log, true));
        try {
            // The details are a plain string, which the task and test details filters do not
            // match.
            operations.started(100, null, "import", at(10));
            operations.progress(100, JUnitXmlImportEvent.of(new TaskIdentity<>(":", taskPath, 7),
                Collections.singletonList(file), JUnitXmlParser.Configuration.of(true)), at(10));
            operations.finished(100, null, null, at(11));
        } finally {
            System.setErr(originalErr);
        }
        return log.toString();
    }

    private void runTest(long id, TestDescriptor test, String output, TestResult result, Throwable failure) {
        // Every test runs under operation 3, the CLASS node started by runTestTask, and spans one
        // second from second id.
        operations.started(id, 3L, new ExecuteTestBuildOperationType.Details(test), at(id));
        operations.progress(id, new ExecuteTestBuildOperationType.Output(new TestOutputEvent(TestOutputEvent.Destination.StdErr, output)), at(id));
        operations.finished(id, result == null ? null : new ExecuteTestBuildOperationType.Result(result), failure, at(id + 1));
    }

    private void runTestTask(TestDescriptor test, TestResult.ResultType... results) {
        // Starts the task, ROOT under it and CLASS under ROOT, all at 0 and left running; test i
        // then gets id 10 + i and starts at that second.
        operations.started(1, null, new ExecuteTaskBuildOperationType.Details(":", ":test", 1), at(0));
        operations.started(2, 1L, new ExecuteTestBuildOperationType.Details(ROOT), at(0));
        operations.started(3, 2L, new ExecuteTestBuildOperationType.Details(CLASS), at(0));
        for (int i = 0; i < results.length; i++) {
            runTest(10 + i, test, "run " + i, new TestResult(results[i], null), null);
        }
    }

    /**
     * The expected times add each testcase's time to the task's start at 0: a ends at 1.5, b at 2,
     * c has no time and stays at 2, S finishes there, T starts at 2 and d ends at 3. Each suite is
     * a composite node with its own id, S's system-err follows its testcases on id 0, and b's
     * failure carries problem 0.
     */
    @Test
    void importsTheReportsOfAnExecutedTask() throws IOException {
        register("8.10");
        runTask(7);

        importReport(":test", "<testsuites><testsuite name='S'>"
            + "<testcase name='a' classname='C' time='1.5'><system-out>out</system-out></testcase>"
            + "<testcase name='b' classname='C' time='0.5'><failure type='AssertionError' message='boom'>trace</failure></testcase>"
            + "<testcase name='c' classname='C'><skipped/></testcase><system-err>err</system-err></testsuite>"
            + "<testsuite name='T'><testcase name='d' classname='D' time='1'/></testsuite></testsuites>");

        assertEquals(Arrays.asList(
            "00Z TestStarted_1_2{task=0, id=0, parent=null, name=S, className=null, composite=true, pendingCount=null, displayName=null}",
            "00Z TestStarted_1_2{task=0, id=1, parent=0, name=a, className=C, composite=false, pendingCount=null, displayName=null}",
            "00Z TestOutput_1_0{task=0, id=1, output=out, stdErr=false}",
            "01.500Z TestFinished_1_1{task=0, id=1, failed=false, skipped=false, problem=null}",
            "01.500Z TestStarted_1_2{task=0, id=2, parent=0, name=b, className=C, composite=false, pendingCount=null, displayName=null}",
            "02Z TestFinished_1_1{task=0, id=2, failed=true, skipped=false, problem=0}",
            "02Z TestStarted_1_2{task=0, id=3, parent=0, name=c, className=C, composite=false, pendingCount=null, displayName=null}",
            "02Z TestFinished_1_1{task=0, id=3, failed=false, skipped=true, problem=null}",
            "02Z TestOutput_1_0{task=0, id=0, output=err, stdErr=true}",
            "02Z TestFinished_1_1{task=0, id=0, failed=false, skipped=false, problem=null}",
            "02Z TestStarted_1_2{task=0, id=4, parent=null, name=T, className=null, composite=true, pendingCount=null, displayName=null}",
            "02Z TestStarted_1_2{task=0, id=5, parent=4, name=d, className=D, composite=false, pendingCount=null, displayName=null}",
            "03Z TestFinished_1_1{task=0, id=5, failed=false, skipped=false, problem=null}",
            "03Z TestFinished_1_1{task=0, id=4, failed=false, skipped=false, problem=null}"
        ), events);
    }

    @Test
    void logsAndAppendsNothingForATaskWhoseExecutionWasNotSeen() throws IOException {
        register("8.10");

        // With no task started and no id assigned, the import is only logged as an error.
        assertTrue(importReport(":test", "<testsuite name='S'/>").contains("ERROR " + JUnitXmlReporter.class.getName() + " - There was an error while importing the JUnit XML"));
        // An id assigned without a task-execution operation gives another logged message, and
        // neither import appends an event.
        taskIds.assign(TaskNodeId.of(":", ":test", 7));
        assertTrue(importReport(":test", "<testsuite name='S'/>").contains("The JUnit XML import task cannot be invoked directly"));
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    void logsAReportThatIsNotWellFormed() throws IOException {
        register("8.10");
        runTask(7);

        assertTrue(importReport(":test", "<testsuite name='S'><testcase").contains("There was an error while importing the JUnit XML"));
    }

    @Test
    void readsTheTaskIdentityFieldsBelowTheGetterVersionAndImportsNothingBelowTheGate() throws IOException {
        register("8.0");
        runTask(7);
        // An empty suite yields two events, its start and its finish.
        importReport(":test", "<testsuite name='S'/>");
        assertEquals(2, events.size(), events.toString());

        // A 4.0 registration on the same registry adds listeners, yet the cleared list again holds
        // only two events, so those come from the 8.0 registration alone.
        register("4.0");
        events.clear();
        importReport(":test", "<testsuite name='S'/>");
        assertEquals(2, events.size(), "imported once, by the first registration only: " + events);
    }

    @Test
    void turnsTestOperationsIntoTestEvents() {
        register("8.10");
        // adds() starts at 10 and ends at 11; its display name differs from its name and is
        // reported, while subtracts() and CLASS, whose display names equal their names, report
        // null.
        runTestTask(new TestDescriptor("adds()", "Calc", "adds one", false, CLASS), TestResult.ResultType.SUCCESS);
        // No result but a throwable: the test is reported failed with problem 0, and its output
        // lost is absent from the expected events.
        runTest(20, new TestDescriptor("subtracts()", "Calc", "subtracts()", false, CLASS), "lost", null, new IllegalStateException("worker died"));
        // Finishing CLASS with a FAILURE result and no throwable gives node 0 failed=true and
        // problem null at 30.
        operations.finished(3, new ExecuteTestBuildOperationType.Result(new TestResult(TestResult.ResultType.FAILURE, null)), null, at(30));

        assertEquals(Arrays.asList(
            "00Z TestStarted_1_2{task=0, id=0, parent=null, name=Calc, className=Calc, composite=true, pendingCount=null, displayName=null}",
            "10Z TestStarted_1_2{task=0, id=1, parent=0, name=adds(), className=Calc, composite=false, pendingCount=null, displayName=adds one}",
            "output TestOutput_1_0{task=0, id=1, output=run 0, stdErr=true}",
            "11Z TestFinished_1_1{task=0, id=1, failed=false, skipped=false, problem=null}",
            "20Z TestStarted_1_2{task=0, id=2, parent=0, name=subtracts(), className=Calc, composite=false, pendingCount=null, displayName=null}",
            "21Z TestFinished_1_1{task=0, id=2, failed=true, skipped=false, problem=0}",
            "30Z TestFinished_1_1{task=0, id=0, failed=true, skipped=false, problem=null}"
        ), events);
    }

    @Test
    void dropsTheOutputOfARepeatedOutcome() {
        register("8.10");
        // Three runs end FAILURE, SUCCESS, SUCCESS; only the third repeats the outcome before it,
        // and only its output, run 2, is missing.
        runTestTask(new TestDescriptor("adds()", "Calc", "adds()", false, CLASS), TestResult.ResultType.FAILURE, TestResult.ResultType.SUCCESS, TestResult.ResultType.SUCCESS);

        assertEquals(Arrays.asList("output TestOutput_1_0{task=0, id=1, output=run 0, stdErr=true}", "output TestOutput_1_0{task=0, id=2, output=run 1, stdErr=true}"),
            events.stream().filter(event -> event.startsWith("output")).collect(java.util.stream.Collectors.toList()));
    }
}
