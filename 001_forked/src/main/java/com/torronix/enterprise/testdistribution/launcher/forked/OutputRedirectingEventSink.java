/*
 * Swaps each output channel's stream for a capturing stream and routes the captured text. While a
 * test is running, text becomes output events tagged with that test; otherwise it is printed to
 * the stream that replace returned. Started and finished events pass through handle, which keeps a
 * stack of running tests for the whole process and a stack per thread. Text is attributed to the
 * newest test started on the writing thread, or else to the newest test started anywhere. All
 * state is read and changed under the instance monitor. close() hands each stored stream back to
 * replace.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.output.TextListener;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.output.TextPrintStream;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.OutputChannel;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestFinishedEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestNode;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.TestStartedEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.OutputEvent;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.time.Clock;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.time.Clocks;
import com.torronix.nullability.Nullable;

import java.io.Closeable;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Re-route text sent to the replaced output streams to test-output events when within testcase execution.
 */
@ThreadSafe
final class OutputRedirectingEventSink implements Closeable, Consumer {

    /**
     * One shared clock timestamps all captured text.
     */
    private static final Clock clock = Clocks.system();

    private final Consumer<TestEvent> downstream;
    /**
     * Holds, for each channel, the stream that replace returned. It serves as the fallback printer
     * and as the value handed back in close().
     */
    private final Map<OutputChannel.Channel, PrintStream> printStreamsByDestination;

    /**
     * Ids of started, unfinished tests across all threads, in start order.
     */
    @GuardedBy("this")
    private final Deque<TestNode> pendingTests = new ArrayDeque<>();

    /**
     * Per-thread stack of started tests. It is removed as soon as it empties, so a non-null stack
     * always holds at least one entry.
     */
    private final ThreadLocal<Deque<TestNode>> threadPendingTests = new ThreadLocal<>();

    OutputRedirectingEventSink(Consumer<TestEvent> downstream) {
        this.downstream = downstream;
        printStreamsByDestination = createPrintStreams();
    }

    private Map<OutputChannel.Channel, PrintStream> createPrintStreams() {
        Map<OutputChannel.Channel, PrintStream> map = new EnumMap<>(OutputChannel.Channel.class);

        for (OutputChannel.Channel destination : OutputChannel.Channel.values()) {
            // Each listener captures its own destination, and the timestamp is taken when the text
            // arrives, not when it is routed.
            TextListener listener = new TimestampedTextListener((time, text) -> printOrForward(destination, time, text));
            map.put(destination, destination.replace(new TextPrintStream(listener)));
        }

        return map;
    }

    /**
     * Synchronized, so the test lookup and the forward cannot interleave with a start or finish on
     * another thread.
     */
    private synchronized void printOrForward(OutputChannel.Channel destination, Instant timestamp, String text) {
        TestNode pendingTest = currentTest();
        if (pendingTest != null) {
            downstream.accept(OutputEvent.create(timestamp, pendingTest, destination, text));
        } else {
            printStreamsByDestination.get(destination).print(text);
        }
    }

    /**
     * Checks the thread's own stack first, whose getLast is safe because empty stacks are removed.
     * Otherwise it falls back to the global stack, which gives null when no test is running.
     */
    private synchronized @Nullable TestNode currentTest() {
        Deque<TestNode> deque = threadPendingTests.get();
        if (deque != null) {
            return deque.getLast();
        }
        return pendingTests.peekLast();
    }

    public synchronized void handle(TestEvent message) {
        if (message instanceof TestStartedEvent) {
            handleStarted((TestStartedEvent) message);
        } else if (message instanceof TestFinishedEvent) {
            handleFinished((TestFinishedEvent) message);
        } else {
            downstream.accept(message);
        }
    }

    /**
     * The start is forwarded before the test is pushed, so any output attributed to the test
     * always follows its start event downstream.
     */
    private synchronized void handleStarted(TestStartedEvent event) {
        downstream.accept(event);

        Deque<TestNode> deque = threadPendingTests.get();
        if (deque == null) {
            deque = new ArrayDeque<>(7);
            threadPendingTests.set(deque);
        }
        deque.addLast(event.getTestId());
        pendingTests.addLast(event.getTestId());
    }

    /**
     * The test is popped before the finish is forwarded, so text printed after the finish is no
     * longer attributed to it. Only the finishing thread's stack is updated. removeLastOccurrence
     * drops just the newest entry when the same id was pushed twice.
     */
    private synchronized void handleFinished(TestFinishedEvent event) {
        pendingTests.removeLastOccurrence(event.getTestId());
        Deque<TestNode> deque = threadPendingTests.get();
        if (deque != null) {
            deque.removeLastOccurrence(event.getTestId());
            if (deque.isEmpty()) {
                threadPendingTests.remove();
            }
        }

        downstream.accept(event);
    }

    @Override
    public void close() {
        printStreamsByDestination.forEach(OutputChannel.Channel::replace);
    }

    @Override
    public void accept(Object o) {
        handle((TestEvent) o);
    }

    /**
     * Stamps each chunk of text with the shared clock's time as it is received, then passes time
     * and text on.
     */
    private static final class TimestampedTextListener implements TextListener {

        private final BiConsumer<Instant, String> eventSink;

        private TimestampedTextListener(BiConsumer<Instant, String> eventSink) {
            this.eventSink = eventSink;
        }

        @Override
        public void onText(String text) {
            eventSink.accept(clock.now(), text);
        }
    }
}
