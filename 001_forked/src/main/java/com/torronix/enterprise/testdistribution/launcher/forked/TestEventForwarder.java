/*
 * A JUnit Platform listener that turns execution callbacks into protocol started and finished
 * events and passes them to the event sink. Each unique id maps to a single cached node, so a
 * child's parent reference is the same object as the parent's own node; the cache and the plan are
 * cleared when the plan finishes. A skipped node, and the children of an aborted node, are
 * expanded into started and skipped events down the whole subtree. testPlanExecutionStarted must
 * come first, because classifying and skipping both require the plan.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.FailureDetails;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.NodeDescriptor;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestFinishedEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestNode;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestResult;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestStartedEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.time.Clock;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.time.Clocks;
import com.torronix.nullability.Nullable;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

@SuppressWarnings("deprecation")
class TestEventForwarder implements TestExecutionListener {

    private static final Clock clock = Clocks.system();

    /**
     * Concurrent map, so computeIfAbsent yields exactly one node per id even when callbacks run on
     * several threads.
     */
    private final ConcurrentMap<String, TestNode> descriptorsById = new ConcurrentHashMap<>();

    /**
     * Ids reported as started; executionFinished uses it to decide whether a finish may be sent.
     */
    private final Set<String> startedTestIds = ConcurrentHashMap.newKeySet();
    private final Consumer<TestEvent> eventSink;
    private final boolean captureTrimmedStackTraces;
    private final TestFailureConverter failureConverter;

    private @Nullable TestPlan testPlan;

    TestEventForwarder(Consumer<TestEvent> eventSink, boolean captureTrimmedStackTraces, TestFailureConverter testFailureConverter) {
        this.eventSink = eventSink;
        this.captureTrimmedStackTraces = captureTrimmedStackTraces;
        this.failureConverter = testFailureConverter;
    }

    @Override
    public void testPlanExecutionStarted(TestPlan testPlan) {
        this.testPlan = testPlan;
    }

    @Override
    public void executionSkipped(TestIdentifier testIdentifier, String reason) {
        reportSkipped(testIdentifier);
    }

    /**
     * Sends events in this order: the node's start, then each child's full skipped subtree, then
     * the node's own SKIPPED result. Children therefore finish before their parent.
     */
    private void reportSkipped(TestIdentifier testIdentifier) {
        executionStarted(testIdentifier);
        skipChildren(testIdentifier);
        sendTestResult(testIdentifier, TestResult.create(TestResult.ResultStatus.SKIPPED));
    }

    @Override
    public void executionStarted(TestIdentifier testIdentifier) {
        startedTestIds.add(testIdentifier.getUniqueId());
        sendStarted(testIdentifier);
    }

    private NodeDescriptor.NodeType classifyType(TestIdentifier testIdentifier) {
        // Order matters. The standalone-class check comes first, so a class container still
        // becomes CLASS. A node that is only a test becomes TEST. A node without a parent becomes
        // ENGINE. For example, a node that is both test and container and has a parent ends up
        // OTHER.
        if (StandaloneClassFilter.isStandaloneClass(testIdentifier, requireTestPlan())) {
            return NodeDescriptor.NodeType.CLASS;
        } else if (testIdentifier.isTest() && !testIdentifier.isContainer()) {
            return NodeDescriptor.NodeType.TEST;
        } else if (!testIdentifier.getParentId().isPresent()) {
            return NodeDescriptor.NodeType.ENGINE;
        }
        return NodeDescriptor.NodeType.OTHER;
    }

    private static String reportingName(TestIdentifier testIdentifier, NodeDescriptor.NodeType type) {
        // Class nodes are reported by their class name where the source provides one.
        String legacyReportingName = testIdentifier.getLegacyReportingName();
        if (type == NodeDescriptor.NodeType.CLASS) {
            legacyReportingName = testIdentifier.getSource()
                .filter(ClassSource.class::isInstance)
                .map(ClassSource.class::cast)
                .map(ClassSource::getClassName)
                .orElse(legacyReportingName);
        }
        return legacyReportingName;
    }

    @Override
    public void executionFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        // remove is true only if this id was started. A non-failed finish for a node that was
        // never started sends nothing for the node itself.
        boolean remove = startedTestIds.remove(testIdentifier.getUniqueId());

        // A failed node that was never reported as started still gets a started event.
        if (!remove && testExecutionResult.getStatus() == TestExecutionResult.Status.FAILED) {
            sendStarted(testIdentifier);
            remove = true;
        }

        if (testExecutionResult.getStatus() == TestExecutionResult.Status.ABORTED) {
            // Children of an aborted node are reported as skipped.
            skipChildren(testIdentifier);
        }
        // For example, a FAILED finish without a prior start sends a started event and then a
        // FAILED result, while an ABORTED finish without a start only skips the children.
        if (remove) {
            reportFinished(testIdentifier, testExecutionResult);
        }
    }

    /**
     * The parent goes through the same cache and is null for root nodes. The current thread's id
     * is recorded with the event.
     */
    private void sendStarted(TestIdentifier testIdentifier) {
        NodeDescriptor.NodeType nodeType = classifyType(testIdentifier);
        String reportingName = reportingName(testIdentifier, nodeType);
        send(TestStartedEvent.create(
            clock.now(),
            descriptorFor(testIdentifier.getUniqueId()),
            NodeDescriptor.create(nodeType, reportingName, testIdentifier.getDisplayName(),
                testIdentifier.getParentId().map(this::descriptorFor).orElse(null)),
            Thread.currentThread().getId()
        ));
    }

    private void skipChildren(TestIdentifier testIdentifier) {
        // Fails with a NullPointerException if called outside plan execution.
        requireTestPlan().getChildren(testIdentifier).forEach(this::reportSkipped);
    }

    private void reportFinished(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        sendTestResult(testIdentifier, TestResult.create(
            toResultStatus(testExecutionResult.getStatus()), convertFailure(testIdentifier, testExecutionResult)
        ));
    }

    /**
     * Gives null when the result carries no throwable, which is how successful results end up with
     * no failure details.
     */
    private @Nullable FailureDetails convertFailure(TestIdentifier testIdentifier, TestExecutionResult testExecutionResult) {
        return testExecutionResult.getThrowable()
            .map(throwable -> failureConverter.convert(testIdentifier, throwable, captureTrimmedStackTraces))
            .orElse(null);
    }

    private void sendTestResult(TestIdentifier testIdentifier, TestResult testResult) {
        send(TestFinishedEvent.create(clock.now(), descriptorFor(testIdentifier.getUniqueId()), testResult));
    }

    @Override
    public void testPlanExecutionFinished(TestPlan testPlan) {
        // After this, the same unique id gets a fresh node in the next plan.
        descriptorsById.clear();
        this.testPlan = null;
    }

    private void send(TestEvent event) {
        eventSink.accept(event);
    }

    private static TestResult.ResultStatus toResultStatus(TestExecutionResult.Status status) {
        switch (status) {
            case SUCCESSFUL:
                return TestResult.ResultStatus.SUCCESSFUL;
            case ABORTED:
                return TestResult.ResultStatus.ABORTED;
            case FAILED:
                return TestResult.ResultStatus.FAILED;
            default:
                // Reached only for a status that is not one of the three handled above.
                throw new IllegalStateException("Unknown TestExecutionResult status " + status);
        }
    }

    private TestNode descriptorFor(String uniqueId) {
        return descriptorsById.computeIfAbsent(uniqueId, TestNode::create);
    }

    private TestPlan requireTestPlan() {
        return Objects.requireNonNull(testPlan);
    }

}
