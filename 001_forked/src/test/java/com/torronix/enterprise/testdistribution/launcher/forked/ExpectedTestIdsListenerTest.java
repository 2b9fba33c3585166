/*
 * Checks that ExpectedTestIdsListener, given the test ids a run should contain, compares them with
 * the plan passed to testPlanExecutionStarted and reports the absent ones through toFailure. The
 * plan is discovered from this class itself, so its own class id is present while a made-up class
 * and a made-up engine are not.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestId;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;
import org.junit.platform.launcher.TestPlan;
import org.junit.platform.launcher.core.LauncherFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

class ExpectedTestIdsListenerTest {

    @Test
    void reportsEveryExpectedIdMissingFromThePlanAsOneRecoverableFailure() {
        String present = "[engine:junit-jupiter]/[class:" + ExpectedTestIdsListenerTest.class.getName() + "]";
        TestPlan testPlan = LauncherFactory.create().discover(request().selectors(selectClass(ExpectedTestIdsListenerTest.class)).build());
        // Insertion order is kept, and the failure message lists the missing ids in this order:
        // Missing before other.
        ExpectedTestIdsListener listener = new ExpectedTestIdsListener(new LinkedHashSet<>(Arrays.asList(
            TestId.create(present), TestId.create("[engine:junit-jupiter]/[class:Missing]"), TestId.create("[engine:other]"))));

        listener.testPlanExecutionStarted(testPlan);

        String failure = listener.toFailure().map(Object::toString).orElse("none");
        assertTrue(failure.startsWith("ExecutionOutcome{recoverableFailure=SerializedThrowable{className=java.lang.IllegalStateException, message=Unable to execute tests"), failure);
        // Each missing id sits on its own line after "- ", and the list ends just before the stack
        // trace.
        assertTrue(failure.contains("\n- [engine:junit-jupiter]/[class:Missing]\n- [engine:other]\n, stackTrace="), failure);
        // Ids found in the plan are not listed.
        assertFalse(failure.contains(present), failure);

        // When every expected id is in the plan, toFailure is empty, so orElse yields "none".
        ExpectedTestIdsListener allPresent = new ExpectedTestIdsListener(new LinkedHashSet<>(Arrays.asList(TestId.create(present))));
        allPresent.testPlanExecutionStarted(testPlan);
        assertEquals("none", allPresent.toFailure().map(Object::toString).orElse("none"));
    }
}
