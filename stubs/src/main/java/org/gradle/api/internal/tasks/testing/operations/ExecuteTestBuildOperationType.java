// Stands in for Gradle, the host: only what this project uses.
package org.gradle.api.internal.tasks.testing.operations;

import org.gradle.api.tasks.testing.TestDescriptor;
import org.gradle.api.tasks.testing.TestOutputEvent;
import org.gradle.api.tasks.testing.TestResult;
import org.gradle.internal.operations.BuildOperationType;

/**
 * The execution of a test or of a composite of tests; its progress reports the test's output.
 */
public final class ExecuteTestBuildOperationType implements BuildOperationType<ExecuteTestBuildOperationType.Details, ExecuteTestBuildOperationType.Result> {

    private ExecuteTestBuildOperationType() {
    }

    /**
     * Gradle's Details also gives a start time; this stub gives none.
     */
    public static final class Details {

        private final TestDescriptor testDescriptor;

        public Details(TestDescriptor testDescriptor) {
            this.testDescriptor = testDescriptor;
        }

        public TestDescriptor getTestDescriptor() {
            return testDescriptor;
        }
    }

    public static final class Result {

        private final TestResult result;

        public Result(TestResult result) {
            this.result = result;
        }

        public TestResult getResult() {
            return result;
        }
    }

    public static final class Output {

        private final TestOutputEvent output;

        public Output(TestOutputEvent output) {
            this.output = output;
        }

        public TestOutputEvent getOutput() {
            return output;
        }
    }
}
