/*
 * Checks OutputRedirectingEventSink, which wraps an event consumer. Between a test's started and
 * finished events, text written to System.out and System.err becomes output events for that test.
 * Outside that window, text passes through to the System.out that was installed when the sink was
 * created. The test swaps in a buffer first and restores the real stream afterwards.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.NodeDescriptor;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestFinishedEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestNode;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestResult;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestStartedEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class OutputRedirectingEventSinkTest {

    @Test
    void attributesOutputToTheRunningTestAndPrintsTheRestThrough() {
        PrintStream originalOut = System.out;
        ByteArrayOutputStream printedThrough = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(printedThrough, true);
        // Installed before the sink is created, because the pass-through text is expected to land
        // in this buffer.
        System.setOut(out);
        List<String> events = new ArrayList<>();
        TestNode test = TestNode.create("[test:one]");
        // The finally block restores the real System.out even when an assertion fails, so later
        // tests print normally.
        try {
            OutputRedirectingEventSink sink = new OutputRedirectingEventSink(event -> events.add(event.toString()));
            System.out.print("before ");
            sink.handle(TestStartedEvent.create(Instant.now(), test, NodeDescriptor.create(NodeDescriptor.NodeType.TEST, "one", "one", null), 1));
            System.out.print("inside");
            System.err.print("error");
            sink.handle(TestFinishedEvent.create(Instant.now(), test, TestResult.create(TestResult.ResultStatus.SUCCESSFUL)));
            System.out.print("after");
            // After close, System.out is again exactly the stream that was current at
            // construction.
            sink.close();
            assertSame(out, System.out);
        } finally {
            System.setOut(originalOut);
        }

        // Only text written outside the started/finished window reaches the buffer; "inside" and
        // "error" do not.
        assertEquals("before after", printedThrough.toString());
        // The regexes strip the timestamp and the descriptor or result parts, leaving event type,
        // test id, channel and text, in the order they were written.
        assertEquals(Arrays.asList(
            "TestStartedEvent testId=[test:one]",
            "OutputEvent testId=[test:one], channel=STDOUT, text=inside}",
            "OutputEvent testId=[test:one], channel=STDERR, text=error}",
            "TestFinishedEvent testId=[test:one]"
        ), events.stream().map(event -> event.replaceAll("\\{time=\\S+ ", " ").replaceAll(", (descriptor|result)=.*", "")).collect(Collectors.toList()));
    }
}
