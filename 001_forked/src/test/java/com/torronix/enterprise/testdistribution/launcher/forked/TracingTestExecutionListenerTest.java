/*
 * Checks that TracingTestExecutionListener clears the current thread's interrupted flag before
 * passing a callback on. The thread is interrupted just before the call, and the delegate must
 * still see false.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TracingTestExecutionListenerTest {

    @Test
    void clearsTheInterruptedStatusBeforeDelegating() {
        List<Boolean> interruptedInDelegate = new ArrayList<>();
        TracingTestExecutionListener listener = new TracingTestExecutionListener(new TestExecutionListener() {
            @Override
            public void executionStarted(TestIdentifier testIdentifier) {
                interruptedInDelegate.add(Thread.currentThread().isInterrupted());
            }
        });

        Thread.currentThread().interrupt();
        listener.executionStarted(null);

        // The delegate ran exactly once, and it saw the flag already cleared.
        assertEquals(Collections.singletonList(false), interruptedInDelegate);
    }
}
