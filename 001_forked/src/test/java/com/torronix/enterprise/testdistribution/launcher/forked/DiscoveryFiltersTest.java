/*
 * Drives JUnit Platform discovery over a small sample class once through each filter path,
 * DiscoveryFilters.applyFilters and LauncherFilterConfigurer.applyFilters, and compares the
 * display names of the discovered tests. Each case converts the given TestSelectors with
 * DiscoveryFilters.toDiscoverySelector, lets one path configure a fresh request builder and
 * collects the test nodes of the resulting plan. The cases cover class, method and unique-id
 * selectors, pattern includes and excludes, command-line includes, tags and engines.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestFilters;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestSelector;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DiscoveryFiltersTest {

    /**
     * Reached only through the selectors built below. Its three tests have the display names
     * fast(), slow() and withInfo(TestInfo), which every expected set uses. The tagged method and
     * the parameterised method give the tag filter and the parameter-type selector something to
     * tell apart.
     */
    static class Sample {
        @Test @Tag("fast") void fast() {}
        @Test void slow() {}
        @Test void withInfo(TestInfo info) {}
    }

    /**
     * Selects the sample by its binary name, which contains '$' for this nested class.
     */
    private static final TestSelector SAMPLE = TestSelector.ClassSelector.create(Sample.class.getName());

    /**
     * Sorted set; set equality ignores order, so the expected names can be listed in any order.
     */
    private static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    /**
     * Fills only the first three arguments of TestFilters.create and passes empty sets for the
     * four tag and engine arguments.
     */
    private static TestFilters patterns(Set<String> includes, Set<String> excludes, Set<String> commandLineIncludes) {
        return TestFilters.create(includes, excludes, commandLineIncludes, set(), set(), set(), set());
    }

    /**
     * The reverse of patterns: the three pattern arguments are empty and only the tag and engine
     * sets are given.
     */
    private static TestFilters tagsAndEngines(Set<String> includeTags, Set<String> excludeTags, Set<String> includeEngines, Set<String> excludeEngines) {
        return TestFilters.create(set(), set(), set(), includeTags, excludeTags, includeEngines, excludeEngines);
    }

    /**
     * Both ways of applying filters must discover the same tests.
     */
    private static void assertDiscovers(Set<String> expectedTests, TestFilters filters, TestSelector... selectors) {
        // Each pass builds its own request builder, so filters added by the first path cannot leak
        // into the second.
        for (BiConsumer<TestFilters, LauncherDiscoveryRequestBuilder> applyFilters : Arrays.<BiConsumer<TestFilters, LauncherDiscoveryRequestBuilder>>asList(DiscoveryFilters::applyFilters, LauncherFilterConfigurer::applyFilters)) {
            LauncherDiscoveryRequestBuilder builder = LauncherDiscoveryRequestBuilder.request()
                .selectors(Stream.of(selectors).map(DiscoveryFilters::toDiscoverySelector).collect(Collectors.toList()));
            applyFilters.accept(filters, builder);
            TestPlan testPlan = LauncherFactory.create().discover(builder.build());
            // Walks the descendants of every root and keeps only test nodes, so engine and class
            // containers never appear. A plan with no tests gives an empty set, which the
            // excluded-engine case expects.
            assertEquals(expectedTests, testPlan.getRoots().stream()
                .flatMap(root -> testPlan.getDescendants(root).stream())
                .filter(TestIdentifier::isTest)
                .map(TestIdentifier::getDisplayName)
                .collect(Collectors.toCollection(TreeSet::new)));
        }
    }

    @Test
    void translatesSelectors() {
        TestFilters none = patterns(set(), set(), set());
        assertDiscovers(set("fast()", "slow()", "withInfo(TestInfo)"), none, SAMPLE);
        // An empty parameter-type string selects the method that takes no arguments.
        assertDiscovers(set("slow()"), none, TestSelector.MethodSelector.create(Sample.class.getName(), "slow", ""));
        // Parameter types are given as fully qualified class names.
        assertDiscovers(set("withInfo(TestInfo)"), none, TestSelector.MethodSelector.create(Sample.class.getName(), "withInfo", TestInfo.class.getName()));
        // A unique id in engine/class/method form selects exactly that one test.
        assertDiscovers(set("fast()"), none, TestSelector.TestIdSelector.create(TestId.create("[engine:junit-jupiter]/[class:" + Sample.class.getName() + "]/[method:fast()]")));
    }

    @Test
    void appliesGradleStylePatternsTagsAndEngines() {
        // The leading wildcard absorbs the package and outer class, so "*Sample.fast" matches the
        // class name followed by the method name.
        assertDiscovers(set("fast()"), patterns(set("*Sample.fast"), set(), set()), SAMPLE);
        assertDiscovers(set("fast()", "withInfo(TestInfo)"), patterns(set(), set("*Sample.slow"), set()), SAMPLE);
        // The includes pick fast and withInfo, and the command-line include "*withInfo" narrows
        // that to withInfo, since a test has to match both.
        assertDiscovers(set("withInfo(TestInfo)"), patterns(set("*Sample.withInfo", "*Sample.fast"), set(), set("*withInfo")), SAMPLE);
        assertDiscovers(set("fast()"), tagsAndEngines(set("fast"), set(), set(), set()), SAMPLE);
        assertDiscovers(set("slow()", "withInfo(TestInfo)"), tagsAndEngines(set(), set("fast"), set(), set()), SAMPLE);
        // Including the engine the samples run on keeps all three tests; excluding it in the next
        // case leaves none.
        assertDiscovers(set("fast()", "slow()", "withInfo(TestInfo)"), tagsAndEngines(set(), set(), set("junit-jupiter"), set()), SAMPLE);
        assertDiscovers(Collections.emptySet(), tagsAndEngines(set(), set(), set(), set("junit-jupiter")), SAMPLE);
    }
}
