/*
 * Checks, once the test plan exists, that every expected unique test id is present in it, and
 * turns any missing ids into a recoverable failure outcome. testPlanExecutionStarted records the
 * misses; toFailure, called afterwards, reports them.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.ExecutionOutcome;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.SerializedThrowable;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.platform.commons.PreconditionViolationException;
import org.junit.platform.engine.UniqueId;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestPlan;

class ExpectedTestIdsListener implements TestExecutionListener {

  /**
   * Has no expected ids, so it never records a miss and its toFailure always returns empty.
   */
  static final ExpectedTestIdsListener EMPTY = new ExpectedTestIdsListener(Collections.emptySet());

  private final Set<TestId> expectedTestIds;
  /**
   * Insertion-ordered, so the failure message lists missing ids in the iteration order of
   * expectedTestIds.
   */
  private final Set<TestId> failedIds = new LinkedHashSet<>();

  ExpectedTestIdsListener(Set<TestId> expectedTestIds) {
    this.expectedTestIds = expectedTestIds;
  }

  @Override
  public void testPlanExecutionStarted(TestPlan testPlan) {
    expectedTestIds.forEach(id -> {
      try {
        requireTestIdentifier(testPlan, id.getValue());
      } catch (PreconditionViolationException e) {
        failedIds.add(id);
      }
    });
  }

  /**
   * Prefers the UniqueId overload of getTestIdentifier; a NoSuchMethodError means the platform on
   * the classpath lacks it, so the String overload does the lookup instead.
   */
  private static void requireTestIdentifier(TestPlan testPlan, String uniqueId) {
    try {
      testPlan.getTestIdentifier(UniqueId.parse(uniqueId));
    } catch (NoSuchMethodError e) {
      // Fallback when getTestIdentifier(UniqueId) is not available
      testPlan.getTestIdentifier(uniqueId);
    }
  }

  Optional<ExecutionOutcome> toFailure() {
    if (failedIds.isEmpty()) {
      return Optional.empty();
    }

    // For ids a and b this yields a newline, then - a, a newline, - b and a final newline, giving
    // one bullet line per missing id after the message.
    String expectedIds = failedIds.stream()
      .map(TestId::getValue)
      .collect(Collectors.joining("\n- ", "\n- ", "\n"));

    String message = "Unable to execute tests with the following unique IDs which is unexpected and usually caused by using an unsupported test engine. Please check https://vendor.example/help/test-distribution-supported-frameworks or file a Develocity support ticket." +
      expectedIds;
    return Optional.of(ExecutionOutcome.recoverableFailure(SerializedThrowable.from(new IllegalStateException(message))));
  }

}
