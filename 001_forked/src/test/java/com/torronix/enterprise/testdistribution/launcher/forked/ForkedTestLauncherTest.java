/*
 * Starts ForkedTestLauncher as a separate JVM with this test's classpath, then checks the merged
 * stdout and stderr and the exit code. One case selects a sample class with an engine filter,
 * trimmed stack traces and an expected id that does not exist. It checks the printed output event,
 * the failed test's trace and the closing ExecutionOutcome line. The other case gives no selector
 * and expects the usage text with exit code 1.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class ForkedTestLauncherTest {

    static class Sample {
        @Test void prints() { System.out.println("printed by the test"); }
        @Test void fails() { fail("boom"); }
    }

    /**
     * stderr is merged into stdout so that one stream carries everything. The stream is read to
     * its end before waitFor, so a full pipe buffer cannot stall the child process.
     */
    private static String run(int expectedExitCode, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), ForkedTestLauncher.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        // Called only after the output has been drained.
        assertEquals(expectedExitCode, process.waitFor());
        return output.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    void runsTheSelectedTestsAndPrintsTheirEventsAsMessages() throws Exception {
        String sample = "[engine:junit-jupiter]/[class:" + Sample.class.getName() + "]";

        // Exit code 0 even though one test fails and an expected id is missing; both are reported
        // as printed messages instead.
        String output = run(0, "--include-engine", "junit-jupiter", "--trimmed-stack-traces", "--expect-id", "[engine:junit-jupiter]/[class:Missing]", "class:" + Sample.class.getName());

        // Text printed by the test arrives as a STDOUT event attributed to the prints() test.
        assertTrue(output.contains(", testId=" + sample + "/[method:prints()], channel=STDOUT, text=printed by the test}\n"), output);
        assertTrue(output.contains(", testId=" + sample + "/[method:fails()], result=TestResult{status=FAILED, failure=FailureDetails{throwable=SerializedThrowable{className=org.opentest4j.AssertionFailedError, message=boom, "), output);
        // The failure's trace ends at the frame of the failing test method, directly followed by
        // the closing braces and a newline.
        assertTrue(output.matches("(?s).*\\tat \\Q" + Sample.class.getName() + ".fails(\\E[^\\n]*\\)}}}}\n.*"), output);
        String[] lines = output.split("\n");
        // Each message takes exactly one line, and the eleventh line, lines[10], is the outcome.
        assertEquals(11, lines.length, output);
        assertTrue(lines[10].startsWith("ExecutionOutcome{recoverableFailure=SerializedThrowable{className=java.lang.IllegalStateException, "), output);
        // Newlines inside a message are printed escaped as \n, which keeps the missing-id list on
        // that single line.
        assertTrue(lines[10].contains("\\n- [engine:junit-jupiter]/[class:Missing]\\n, stackTrace="), output);
    }

    @Test
    void printsTheUsageWithoutASelector() throws Exception {
        assertTrue(run(1, "--include-tag", "fast").startsWith("usage: ForkedTestLauncher "));
    }
}
