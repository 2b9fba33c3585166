/*
 * Lets callers hand off messages without waiting on the underlying writer. Callers enqueue into a
 * bounded, fair queue of 1000 entries. A single background thread takes the messages in batches,
 * writes each one in order and flushes once per batch. The constructor starts that thread and
 * waits until it is running. Write and flush failures go to the error handler, and the loop keeps
 * going after them. close() interrupts the sender, which keeps sending until it finds the queue
 * empty, then sets senderStopped.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.OutboundMessage;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.transport.stream.MessageWriter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

class AsyncMessageWriter implements AutoCloseable {

    private static final Duration DEFAULT_ENQUEUE_TIMEOUT = Duration.ofMinutes(1);

    /**
     * The fairness flag makes blocked producers get in, in arrival order, once space frees up.
     * When all 1000 slots are full, put blocks the caller, which slows producers down to the
     * writer's pace.
     */
    private final BlockingQueue<OutboundMessage> queue = new ArrayBlockingQueue<>(1000, true);
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "test-distribution-test-launcher-event-sender"));
    private final BiConsumer<String, ? super Exception>  errorHandler;
    private final long enqueueRetryTimeoutMillis;

    /**
     * Volatile because only the sender thread writes it, while enqueue callers on other threads
     * read it for the diagnostic message.
     */
    private volatile boolean senderStopped = false;

    AsyncMessageWriter(MessageWriter<OutboundMessage> writer, BiConsumer<String, ? super Exception> errorHandler) {
        this(writer, errorHandler, DEFAULT_ENQUEUE_TIMEOUT);
    }

    AsyncMessageWriter(MessageWriter<OutboundMessage> writer, BiConsumer<String, ? super Exception> errorHandler, Duration enqueueTimeout) {
        this.errorHandler = errorHandler;
        this.enqueueRetryTimeoutMillis = enqueueTimeout.toMillis();

        // The latch makes sure the sender task has actually started before the constructor
        // returns. If the waiting thread is interrupted, it restores its interrupt flag and
        // returns without waiting further.
        CountDownLatch latch = new CountDownLatch(1);
        executor.submit(() -> runSender(writer, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first attempt blocks without a limit. Only an interrupt moves it to a single timed
     * retry, and the timed offer can wait because catching the exception cleared the flag.
     */
    void enqueue(OutboundMessage event) {
        long firstAttemptTime = System.nanoTime();
        long secondAttemptTime = -1L;
        try {
            queue.put(event);
        } catch (InterruptedException ex) {
            // Try again with a timeout, but only once
            try {
                secondAttemptTime = System.nanoTime();
                if (!queue.offer(event, enqueueRetryTimeoutMillis, TimeUnit.MILLISECONDS)) {
                    errorHandler.accept("Failed to enqueue message after retry with timeout: " + event, ex);
                }
            } catch (Exception e) {
                long thirdAttemptTime = System.nanoTime();
                // Both durations are measured up to the failure. The first is the total time since
                // the first attempt; the second is the time spent in the retry. For example, an
                // interrupt 5 ms into put followed by a failure 2 ms into the offer reports about
                // 7000000ns and 2000000ns.
                errorHandler.accept("Failed to enqueue message (first:" + (thirdAttemptTime - firstAttemptTime) +
                    "ns, second: " + (thirdAttemptTime - secondAttemptTime) +
                    "ns, senderStopped: " + senderStopped + "): "  +  event, e);
            } finally {
                // Runs on every retry outcome, so the caller still sees the interrupt that the
                // first catch cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runSender(MessageWriter<OutboundMessage> writer, CountDownLatch startedLatch) {
        // Counted down before anything else, so the constructor can return as soon as the task
        // runs.
        startedLatch.countDown();

        // Only used by the sender thread, so a plain list suffices.
        List<OutboundMessage> eventsToSend = new ArrayList<>(10);

        boolean wasInterrupted = false;
        while (true) {
            // The loop only stops after an interrupt has been seen and the queue is empty at the
            // next check. Messages still queued at the interrupt are sent first.
            if (wasInterrupted && queue.isEmpty()) {
                // Terminate the loop when the sender was interrupted and there is nothing left to send.
                break;
            }
            // block until a message is available:
            try {
                // Blocks until a message arrives. The interrupt from shutdownNow in close() lands
                // here.
                eventsToSend.add(queue.take());
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
            // ...and drain any additional ones, if the queue contains more at this point:
            queue.drainTo(eventsToSend);

            if (!eventsToSend.isEmpty()) {
                for (OutboundMessage event : eventsToSend) {
                    writeMessage(event, writer);
                }
                flushWriter(writer);
                eventsToSend.clear();
            }

        }

        // Reached only after the loop ends following an interrupt. From then on, enqueue failure
        // messages report the sender as stopped.
        senderStopped = true;
    }

    private void writeMessage(OutboundMessage event, MessageWriter<OutboundMessage> writer) {
        try {
            writer.write(event);
        } catch (Exception e) {
            errorHandler.accept("Failed to send message " + event, e);
        }
    }

    private void flushWriter(MessageWriter<OutboundMessage> writer) {
        try {
            writer.flush();
        } catch (Exception ex) {
            errorHandler.accept("Failed to flush output", ex);
        }
    }

    @Override
    public void close() {
        try {
            // shutdownNow interrupts the sender thread. awaitTermination then gives it up to 30
            // seconds to send what is left. Its result is ignored, so close returns even if
            // sending is still going on.
            executor.shutdownNow();
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
