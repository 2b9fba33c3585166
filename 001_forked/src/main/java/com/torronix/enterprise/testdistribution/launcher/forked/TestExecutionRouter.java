/*
 * Sorts test identifiers into groups, each keyed by the set of execution targets (local, remote,
 * both or none) that apply to the tests' class. create passes both criteria through
 * ExecutionCriteriaSupport.normalize. For each one it registers a contributor for each non-empty
 * rule kind: class-name patterns and annotation-type-name patterns. groupTests asks every
 * contributor about each test and unions the answers into the group key. A test whose source is
 * not a class, or that no contributor claims, lands under the empty set.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.ExecutionCriteria;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.ExecutionTarget;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.LocalExecutionCriteria;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.RemoteExecutionCriteria;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.launcher.TestIdentifier;

public abstract class TestExecutionRouter {

  public static TestExecutionRouter create(LocalExecutionCriteria localExecutionCriteria, RemoteExecutionCriteria remoteExecutionCriteria) {
    return new CriteriaGrouper(ExecutionCriteriaSupport.normalize(localExecutionCriteria), ExecutionCriteriaSupport.normalize(remoteExecutionCriteria));
  }

  public abstract Map<Set<ExecutionTarget>, Set<TestIdentifier>> groupTests(Stream<TestIdentifier> tests);

  private static class CriteriaGrouper extends TestExecutionRouter {

    /**
     * Each contributor returns its fixed single-target set on a match and the empty set otherwise;
     * the lists are filled only in the constructor.
     */
    private final List<ClassContributor> classContributors = new ArrayList<>();
    private final List<AnnotationContributor> annotationContributors = new ArrayList<>();

    CriteriaGrouper(LocalExecutionCriteria localExecutionCriteria, RemoteExecutionCriteria remoteExecutionCriteria) {
      addCriteria(Collections.singleton(ExecutionTarget.LOCAL_EXECUTION), localExecutionCriteria);
      addCriteria(Collections.singleton(ExecutionTarget.REMOTE_EXECUTION), remoteExecutionCriteria);
    }

    private void addCriteria(Set<ExecutionTarget> result, ExecutionCriteria criteria) {
      if (!criteria.getIncludeClasses().isEmpty()) {
        // Names are matched whole with '*' as wildcard via matchesClassName, so an include of
        // org.example.* claims org.example.FooTest.
        TestPatternFilter filter = new TestPatternFilter(criteria.getIncludeClasses(), Collections.emptySet(), Collections.emptySet());
        classContributors.add(testClass -> filter.matchesClassName(testClass.getName()) ? result : Collections.emptySet());
      }
      if (!criteria.getIncludeAnnotationClasses().isEmpty()) {
        TestPatternFilter filter = new TestPatternFilter(criteria.getIncludeAnnotationClasses(), Collections.emptySet(), Collections.emptySet());
        // Claims the class when any annotation type name present on it fits one of the patterns.
        annotationContributors.add(annotations -> (annotations.stream().anyMatch(filter::matchesClassName) ? result : Collections.emptySet()));
      }
    }

    @Override
    public Map<Set<ExecutionTarget>, Set<TestIdentifier>> groupTests(Stream<TestIdentifier> tests) {
      // Equal identifiers collapse within a group because each group is collected into a set.
      return tests.map(testIdentifier ->
        testIdentifier.getSource()
          .filter(ClassSource.class::isInstance)
          .map(ClassSource.class::cast)
          .map(ClassSource::getJavaClass)
          .map(c -> classifyTest(c, testIdentifier))
          .orElseGet(() -> new Pair<>(Collections.emptySet(), testIdentifier))
      ).collect(Collectors.groupingBy(
        Pair::left,
        Collectors.mapping(Pair::right, Collectors.toSet())
      ));
    }

    private Pair<Set<ExecutionTarget>, TestIdentifier> classifyTest(Class<?> clazz, TestIdentifier testIdentifier) {
      // Reflection over the class's annotations is skipped when no annotation contributor exists,
      // since the names would go unused.
      Set<String> annotationNames = annotationContributors.isEmpty()
        ? Collections.emptySet()
        : Arrays.stream(clazz.getAnnotations())
          .map(Annotation::annotationType)
          .map(Class::getName)
          .collect(Collectors.toSet());

      Set<ExecutionTarget> result = Stream.concat(
        classContributors.stream().map(contributor -> contributor.contribute(clazz)),
        annotationContributors.stream().map(contributor -> contributor.contribute(annotationNames))
      ).flatMap(Collection::stream).collect(Collectors.toSet());

      // An empty result is swapped for Collections.emptySet(); as a map key it equals the empty
      // set used for non-class sources, so both kinds of unclaimed test share one group. Example:
      // a class matched by a local class pattern and also by a remote annotation pattern is keyed
      // by the set holding both targets.
      return new Pair<>(result.isEmpty() ? Collections.emptySet() : result, testIdentifier);
    }
  }

  interface ClassContributor {
    Set<ExecutionTarget> contribute(Class<?> clazz);
  }

  interface AnnotationContributor {
    Set<ExecutionTarget> contribute(Set<String> annotationNames);
  }

}
