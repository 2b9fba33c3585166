/*
 * Checks how TestExecutionRouter groups discovered tests by the set of execution targets they
 * qualify for, and how TestSelectionFilter records the tests chosen by include class patterns or
 * include annotations. Four nested samples cover a class matched only by the local class pattern,
 * only by the remote annotation, by both, and by neither.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.ExecutionTarget;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.LocalExecutionCriteria;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.RemoteExecutionCriteria;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.junit.platform.launcher.core.LauncherFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;
import static org.junit.platform.launcher.EngineFilter.includeEngines;
import static org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder.request;

/**
 * Selecting tests by include classes and by include annotations, which are given in their
 * canonical form.
 */
class TestExecutionRouterTest {

    /**
     * Runtime retention lets the annotation be read from the class at discovery time.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Remote {}

    static class LocalSample { @Test void test() {} }

    @Remote
    static class RemoteSample { @Test void test() {} }

    /**
     * Qualifies both ways: its name matches "*$Local*" and it carries Remote.
     */
    @Remote
    static class LocalAndRemoteSample { @Test void test() {} }

    static class PlainSample { @Test void test() {} }

    /**
     * Matched against the binary name with '$', for example TestExecutionRouterTest$LocalSample
     * and TestExecutionRouterTest$LocalAndRemoteSample.
     */
    private static final Set<String> LOCAL_CLASSES = Collections.singleton("*$Local*");
    /**
     * Canonical form separates the nested annotation type with a dot, as in
     * TestExecutionRouterTest.Remote.
     */
    private static final Set<String> REMOTE_ANNOTATIONS = Collections.singleton(TestExecutionRouterTest.class.getCanonicalName() + ".Remote");

    /**
     * getDescendants leaves out the engine root itself, so the stream holds 4 class nodes and 4
     * method nodes, 8 in all.
     */
    private static Stream<TestIdentifier> discoverSamples() {
        TestPlan testPlan = LauncherFactory.create().discover(request()
            .selectors(Stream.of(LocalSample.class, RemoteSample.class, LocalAndRemoteSample.class, PlainSample.class).map(c -> selectClass(c)).collect(Collectors.toList()))
            .filters(includeEngines("junit-jupiter")).build());
        return testPlan.getRoots().stream().flatMap(root -> testPlan.getDescendants(root).stream());
    }

    /**
     * Keeps only the class containers and cuts the outer class prefix from their display names.
     */
    private static Set<String> simpleNames(Set<TestIdentifier> identifiers) {
        return identifiers.stream().filter(identifier -> identifier.isContainer()).map(identifier -> identifier.getDisplayName().replace("TestExecutionRouterTest$", "")).collect(Collectors.toSet());
    }

    @Test
    void groupsTestsByTheTargetsTheirClassQualifiesFor() {
        // Local is chosen by class pattern only, remote by annotation only.
        TestExecutionRouter router = TestExecutionRouter.create(
            LocalExecutionCriteria.create(LOCAL_CLASSES, Collections.emptySet()),
            RemoteExecutionCriteria.create(Collections.emptySet(), REMOTE_ANNOTATIONS));

        Map<Set<ExecutionTarget>, Set<String>> groups = new HashMap<>();
        router.groupTests(discoverSamples()).forEach((targets, tests) -> groups.put(targets, simpleNames(tests)));

        Map<Set<ExecutionTarget>, Set<String>> expected = new HashMap<>();
        expected.put(EnumSet.of(ExecutionTarget.LOCAL_EXECUTION), Collections.singleton("LocalSample"));
        expected.put(EnumSet.of(ExecutionTarget.REMOTE_EXECUTION), Collections.singleton("RemoteSample"));
        // A class qualifying for both targets is expected under the set of all targets.
        expected.put(EnumSet.allOf(ExecutionTarget.class), Collections.singleton("LocalAndRemoteSample"));
        // A class that qualifies for nothing is kept under the empty target set rather than
        // dropped.
        expected.put(Collections.emptySet(), Collections.singleton("PlainSample"));
        assertEquals(expected, groups);
    }

    @Test
    void selectsTestsByIncludeClassesOrAnnotations() {
        TestSelectionFilter filter = TestSelectionFilter.fromIncludes(LOCAL_CLASSES, REMOTE_ANNOTATIONS);
        // Every one of the 8 nodes passes through the stream. The selection is recorded separately
        // and read back with getSelected.
        assertEquals(8, filter.filter(discoverSamples()).count());
        assertEquals(new HashSet<>(Arrays.asList("LocalSample", "RemoteSample", "LocalAndRemoteSample")), simpleNames(filter.getSelected()));

        // With no includes every node passes and none is recorded as selected.
        TestSelectionFilter acceptAll = TestSelectionFilter.fromIncludes(Collections.emptySet(), Collections.emptySet());
        assertEquals(8, acceptAll.filter(discoverSamples()).count());
        assertEquals(Collections.emptySet(), acceptAll.getSelected());
    }
}
