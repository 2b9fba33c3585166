/*
 * Follows Gradle's test execution build operations and turns them into test events. The root
 * operation of a test run, whose descriptor has no parent, creates a task-level node that loads
 * pending counts for the task key and is attached to the handle. Nested operations fetch that
 * node, create per-test state with an assigned id and emit a started event. Output is buffered per
 * test and forwarded at finish only when the node's record call returns true, while the finished
 * event is always emitted. Finishing the root clears the stored state for the task key.
 */
package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.enterprise.version.gradle.GradleVersions;
import com.torronix.scan.eventmodel.gradle.TestFinished_1_1;
import com.torronix.scan.eventmodel.gradle.TestOutput_1_0;
import com.torronix.scan.eventmodel.gradle.TestStarted_1_2;
import com.torronix.scan.plugin.internal.capture.exception.ExceptionDataStore;
import com.torronix.scan.plugin.internal.capture.task.TaskKey;
import com.torronix.scan.plugin.internal.capture.task.TaskState;
import com.torronix.scan.plugin.internal.capture.testselection.TestStateStore;
import com.torronix.scan.plugin.internal.events.BuildEventSink;
import com.torronix.scan.plugin.internal.events.time.Timestamp;
import com.torronix.scan.plugin.internal.util.ReportSpec;
import com.torronix.scan.plugin.internal.operations.registry.BuildOperationRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.gradle.api.internal.tasks.testing.operations.ExecuteTestBuildOperationType;
import org.gradle.api.tasks.testing.TestDescriptor;
import org.gradle.api.tasks.testing.TestOutputEvent;
import org.gradle.api.tasks.testing.TestResult;

final class TestOperationTracker {
    static void registerTestListeners(final BuildEventSink eventSink, final BuildOperationRegistry operations, final ExceptionDataStore exceptionDataStore, final BuildEventSink outputEventSink, final TestStateStore ptsDataStore, final BuildAgentVersion gradleVersion) {
        operations.forType(ExecuteTestBuildOperationType.class)
            .onStarted((handle, details) -> {
                final TestDescriptor testDescriptor = details.getTestDescriptor();
                // A null parent marks the root of a test tree; it gets no started event, only a
                // task node that nested operations later look up through their handles.
                if (testDescriptor.getParent() == null) {
                    final TaskState taskState = handle.find(TaskState.class);
                    final TaskKey taskKey = taskState.key();
                    final TestTaskNode taskNode = new TestTaskNode(taskState.taskId(), taskKey, ptsDataStore);
                    // Counts must be loaded before any nested test starts, since reportStarted
                    // consumes them.
                    taskNode.readPendingCounts();

                    handle.attach(taskNode);
                } else {
                    final TestTaskNode taskNode = handle.find(TestTaskNode.class);
                    final TestCaseState testNode = new TestCaseState(TestDescriptorWrapper.of(testDescriptor, gradleVersion), taskNode);
                    // The parent state is null for tests directly under the root, which yields a
                    // null parent id.
                    testNode.reportStarted(eventSink, handle.startTime(), handle.findInParent(TestCaseState.class));
                    handle.attach(testNode);
                }
            })
            .onFinished((handle, details, result, failure) -> {
                if (details.getTestDescriptor().getParent() == null) {
                    // Clears the store's entry for this task key once the whole test run has
                    // finished.
                    handle.find(TestTaskNode.class).discard();
                } else {
                    // A missing result becomes an empty Optional, which reportFinished treats as a
                    // failure using the reported throwable.
                    handle.find(TestCaseState.class).reportFinished(eventSink, handle.finishTime(), Optional.ofNullable(result).map(ExecuteTestBuildOperationType.Result::getResult), failure, exceptionDataStore, outputEventSink);
                }
            })
            .onProgress(ExecuteTestBuildOperationType.Output.class, (handle, details, startTimestamp, output) -> {
                // Root-level output has no per-test state to buffer into, so it is dropped.
                if (details.getTestDescriptor().getParent() != null) {
                    handle.find(TestCaseState.class).addOutput(startTimestamp, output.getOutput());
                }
            });
    }

    private static final class TestTaskNode extends TestNode<TestDescriptorWrapper> {
        private final TaskKey taskKey;
        private final TestStateStore ptsDataStore;
        /**
         * Per-class counts from the store; each entry is removed when first used, so it is
         * reported at most once.
         */
        private final Map<String, Integer> pendingCounts;

        TestTaskNode(final long taskId, final TaskKey taskKey, final TestStateStore ptsDataStore) {
            super(taskId);
            this.pendingCounts = new HashMap<>();
            this.taskKey = taskKey;
            this.ptsDataStore = ptsDataStore;
        }

        void readPendingCounts() {
            ptsDataStore.read(taskKey, pendingCounts::putAll);
        }

        void discard() {
            ptsDataStore.clear(taskKey);
        }
    }

    private abstract static class TestDescriptorWrapper implements TestKey {
        final TestDescriptor descriptor;

        TestDescriptorWrapper(final TestDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        public static TestDescriptorWrapper of(final TestDescriptor testDescriptor, final BuildAgentVersion gradleVersion) {
            // Versions before display-name support get a wrapper whose display name is always
            // null.
            return gradleVersion.isAtLeast(GradleVersions.TEST_DESCRIPTOR_DISPLAY_NAME) ? new DisplayNameDescriptor(testDescriptor) : new TechnicalNameDescriptor(testDescriptor);
        }

        @Override
        public String getName() {
            return descriptor.getName();
        }

        @Override
        public String getClassName() {
            return descriptor.getClassName();
        }

        public abstract String getDisplayName();

        public boolean isComposite() {
            return descriptor.isComposite();
        }

        @Override
        public void writeTo(final ReportSpec out) {
            out.put(getName());
            out.put(getClassName());
            out.put(isComposite());
            out.put(getDisplayName());
        }

        private static final class TechnicalNameDescriptor extends TestDescriptorWrapper {
            TechnicalNameDescriptor(final TestDescriptor descriptor) {
                super(descriptor);
            }

            @Override
            public String getDisplayName() {
                return null;
            }
        }

        private static final class DisplayNameDescriptor extends TestDescriptorWrapper {
            DisplayNameDescriptor(final TestDescriptor descriptor) {
                super(descriptor);
            }

            @Override
            public String getDisplayName() {
                return descriptor.getDisplayName();
            }
        }
    }

    private static final class TestCaseState {
        private final long testId;
        private final TestDescriptorWrapper descriptor;
        private final TestTaskNode task;
        private final List<TimestampedTestOutput<TestOutput_1_0>> outputs;

        private TestCaseState(final TestDescriptorWrapper descriptor, final TestTaskNode task) {
            this.outputs = new ArrayList<>();
            // The id comes from the task node's registry for this descriptor and is released again
            // at the start of reportFinished.
            testId = task.testIds.assign(descriptor);
            this.descriptor = descriptor;
            this.task = task;
        }

        public void reportStarted(final BuildEventSink eventSink, final Timestamp started, final TestCaseState parent) {
            // A null name fails fast here, and a non-null name means a null display name never
            // equals it, so the technical wrapper sends null.
            final String name = Objects.requireNonNull(descriptor.getName());

            // The count is removed by class name: with pendingCounts {FooTest=3}, the first
            // started test of class FooTest carries 3, while later ones and classes with no entry
            // carry null.
            eventSink.append(started, new TestStarted_1_2(
                    task.taskId,
                    testId,
                    parent == null ? null : parent.testId,
                    name,
                    descriptor.getClassName(),
                    descriptor.isComposite(),
                    task.pendingCounts.remove(descriptor.getClassName()),
                    displayNameIfDifferent(name, descriptor.getDisplayName())
                )
            );
        }

        private static String displayNameIfDifferent(final String technicalName, final String displayName) {
            // With name test1 and display name test1 this returns null; with display name My test
            // it returns My test, so only differing display names are sent.
            if (Objects.equals(technicalName, displayName)) return null;
            return displayName;
        }

        public void addOutput(final Timestamp timestamp, final TestOutputEvent event) {
            final TestOutput_1_0 output = new TestOutput_1_0(
                task.taskId,
                testId,
                event.getMessage(),
                event.getDestination() == TestOutputEvent.Destination.StdErr
            );
            // Kept with its own timestamp rather than sent now, because forwarding depends on the
            // outcome recorded at finish.
            outputs.add(new TimestampedTestOutput<>(timestamp, output));
        }

        private void reportFinished(final BuildEventSink eventSink, final Timestamp finished, final Optional<TestResult> testResult, final Throwable failure, final ExceptionDataStore exceptionDataStore, final BuildEventSink outputEventSink) {
            task.testIds.release(descriptor);

            if (testResult.isPresent()) {
                // Buffered outputs reach the separate output sink only when record returns true
                // for this outcome; otherwise the clear below drops them.
                if (task.record(descriptor, toOutcome(testResult.get().getResultType()))) {
                    for (final TimestampedTestOutput<TestOutput_1_0> output : outputs) {
                        outputEventSink.append(output.timestamp, output.event);
                    }
                }

                eventSink.append(finished, new TestFinished_1_1(
                        task.taskId,
                        testId,
                        testResult.get().getResultType() == TestResult.ResultType.FAILURE,
                        testResult.get().getResultType() == TestResult.ResultType.SKIPPED,
                        exceptionDataStore.store(testResult.get().getException())
                    )
                );
            } else {
                // Without a result the test is reported as failed and not skipped, with the
                // operation's throwable stored as its problem.
                eventSink.append(finished, new TestFinished_1_1(task.taskId, testId, true, false, exceptionDataStore.store(failure)));
            }

            // Empties the buffer whether or not it was forwarded.
            outputs.clear();
        }
    }

    /**
     * Maps result types one to one; any other value throws IllegalStateException out of the finish
     * listener.
     */
    private static TestNode.TestOutcome toOutcome(final TestResult.ResultType resultType) {
        switch (resultType) {
            case SUCCESS:
                return TestNode.TestOutcome.SUCCESS;
            case FAILURE:
                return TestNode.TestOutcome.FAILURE;
            case SKIPPED:
                return TestNode.TestOutcome.SKIPPED;
            default:
                throw new IllegalStateException("Result type " + resultType + " is unknown");
        }
    }
}
