/*
 * Runs small Jupiter sample classes through the launcher with TestEventForwarder as the listener
 * and checks the started and finished events it hands to its consumer. The toString of each event
 * is recorded. summaries shortens these with regexes to lines of id, type, name and parent, or id
 * and status. The cases cover pass, fail and abort, a disabled container and a container aborted
 * before its children ran, and a node that finishes without having started.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TestPlan;
import org.junit.platform.launcher.core.LauncherFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.EngineFilter.includeEngines;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

class TestEventForwarderTest {

    private static final String ENGINE = "[engine:junit-jupiter]";
    /**
     * Ends in '$', so cutting it reduces a nested sample's ids to forms like "Sample]" and
     * "Sample]/[method:fails()]".
     */
    private static final String CLASS = ENGINE + "/[class:" + TestEventForwarderTest.class.getName() + "$";

    /**
     * Ordering by method name fixes the event order as aborts, fails, passes.
     */
    @TestMethodOrder(MethodOrderer.MethodName.class)
    static class Sample {
        @Test void aborts() { assumeTrue(false); }
        @Test void fails() { fail("boom"); }
        @Test void passes() {}
    }

    /**
     * The whole class is skipped, so its child never executes.
     */
    @Disabled
    static class DisabledSample { @Test void child() {} }

    /**
     * The failed assumption in BeforeAll aborts the class before child runs.
     */
    static class AbortedSample {
        @BeforeAll static void abort() { assumeTrue(false); }
        @Test void child() {}
    }

    /**
     * Filled by the forwarder's consumer. Each test method gets a fresh instance under Jupiter's
     * default per-method lifecycle, so the list starts empty.
     */
    private final List<String> events = new ArrayList<>();
    private final TestEventForwarder forwarder = new TestEventForwarder(event -> events.add(event.toString()), true, new TestFailureConverter());

    /**
     * "started ID TYPE REPORTING_NAME parent=PARENT" or "finished ID STATUS", the sample class prefix cut.
     */
    private List<String> summaries(int from, int to) {
        // Cuts the class prefix first, then rewrites started and finished events; (?s) lets a
        // finished event match across the lines of a stack trace. Any other event passes through
        // unchanged.
        return events.subList(from, to).stream().map(event -> event.replace(CLASS, "")
            .replaceAll("TestStartedEvent\\{time=\\S+ testId=(\\S+), descriptor=NodeDescriptor\\{type=(\\w+), reportingName=([^,]+), .*parent=(.*)}, .*", "started $1 $2 $3 parent=$4")
            .replaceAll("(?s)TestFinishedEvent\\{time=\\S+ testId=(\\S+), result=TestResult\\{status=(\\w+), .*", "finished $1 $2")
        ).collect(Collectors.toList());
    }

    /**
     * Restricting to Jupiter keeps other engines on the classpath from adding events.
     */
    private static LauncherDiscoveryRequest requestFor(Class<?> testClass) {
        return request().selectors(selectClass(testClass)).filters(includeEngines("junit-jupiter")).build();
    }

    @Test
    void forwardsExecutionAsEvents() {
        LauncherFactory.create().execute(requestFor(Sample.class), forwarder);

        // The engine root has parent null. The class finishes SUCCESSFUL even though one of its
        // tests failed, because container and test statuses are separate.
        assertEquals(Arrays.asList(
            "started " + ENGINE + " ENGINE JUnit Jupiter parent=null",
            "started Sample] CLASS " + Sample.class.getName() + " parent=" + ENGINE,
            "started Sample]/[method:aborts()] TEST aborts() parent=Sample]",
            "finished Sample]/[method:aborts()] ABORTED",
            "started Sample]/[method:fails()] TEST fails() parent=Sample]",
            "finished Sample]/[method:fails()] FAILED",
            "started Sample]/[method:passes()] TEST passes() parent=Sample]",
            "finished Sample]/[method:passes()] SUCCESSFUL",
            "finished Sample] SUCCESSFUL",
            "finished " + ENGINE + " SUCCESSFUL"
        ), summaries(0, events.size()));
        // Index 5 is the finished event of fails().
        String failure = events.get(5);
        assertTrue(failure.contains("message=boom, stackTrace=org.opentest4j.AssertionFailedError: boom"), failure);
        // Frames below the test method are cut, so the trace ends at Sample.fails followed by the
        // closing braces.
        assertTrue(failure.matches("(?s).*\\tat " + Pattern.quote(Sample.class.getName()) + "\\.fails\\(\\w+\\.java:\\d+\\)}}}}"), "trimmed at the test class: " + failure);
    }

    @Test
    void skipsTheChildrenOfSkippedAndAbortedContainersInsideTheirOwnEvents() {
        // Both runs record into one list, and each run begins with the engine's started event. The
        // first run's class events are therefore at indices 1 to 4, and its engine finish is at 5.
        // The second run's engine start is at 6 and its class events are at 7 to 10, hence
        // summaries(1, 5) and summaries(7, 11).
        LauncherFactory.create().execute(requestFor(DisabledSample.class), forwarder);
        LauncherFactory.create().execute(requestFor(AbortedSample.class), forwarder);

        // The child is reported as SKIPPED, nested inside its container's started and finished
        // events.
        assertEquals(Arrays.asList(
            "started DisabledSample] CLASS " + DisabledSample.class.getName() + " parent=" + ENGINE,
            "started DisabledSample]/[method:child()] TEST child() parent=DisabledSample]",
            "finished DisabledSample]/[method:child()] SKIPPED",
            "finished DisabledSample] SKIPPED"
        ), summaries(1, 5));
        // The class itself finishes ABORTED while its child still appears as SKIPPED.
        assertEquals(Arrays.asList(
            "started AbortedSample] CLASS " + AbortedSample.class.getName() + " parent=" + ENGINE,
            "started AbortedSample]/[method:child()] TEST child() parent=AbortedSample]",
            "finished AbortedSample]/[method:child()] SKIPPED",
            "finished AbortedSample] ABORTED"
        ), summaries(7, 11));
    }

    @Test
    void sendsAStartedEventForAFailedNodeThatNeverStarted() {
        // Discovery only; the listener callbacks below are called by hand.
        TestPlan testPlan = LauncherFactory.create().discover(requestFor(Sample.class));
        // Gives the forwarder the plan, which holds the identifiers and parents used for the
        // events.
        forwarder.testPlanExecutionStarted(testPlan);

        // passes() fails without ever having started, so a started event is sent before its
        // finished one.
        forwarder.executionFinished(testPlan.getTestIdentifier(UniqueId.parse(CLASS + "Sample]/[method:passes()]")), TestExecutionResult.failed(new IllegalStateException("setup")));
        // A successful finish of a node that never started yields no events, which is why the list
        // holds only two.
        forwarder.executionFinished(testPlan.getTestIdentifier(UniqueId.parse(CLASS + "Sample]/[method:fails()]")), TestExecutionResult.successful());

        assertEquals(Arrays.asList(
            "started Sample]/[method:passes()] TEST passes() parent=Sample]",
            "finished Sample]/[method:passes()] FAILED"
        ), summaries(0, events.size()));
        // The exception was created outside Sample, so no frame of the test class exists to cut at
        // and the whole trace, JDK frames included, is kept.
        assertTrue(events.get(1).contains("at java.base/"), "no frame of the test class, so the whole trace: " + events.get(1));
    }
}
