/*
 * Translates test filter settings and selectors into JUnit Platform discovery terms. applyFilters
 * adds up to five filters to a LauncherDiscoveryRequestBuilder, and adds each one only when its
 * input is non-empty. The first is one pattern filter built from the include, command-line include
 * and exclude patterns. Then come include and exclude tag filters, and then include and exclude
 * engine filters. toDiscoverySelector is separate and maps each selector kind onto the matching
 * JUnit DiscoverySelector.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestFilters;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestSelector;

import java.util.ArrayList;
import java.util.Optional;

import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.EngineFilter;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;

class DiscoveryFilters {

    static void applyFilters(TestFilters filters, LauncherDiscoveryRequestBuilder discoveryRequestBuilder) {
        applyGradleStyleFilters(filters, discoveryRequestBuilder);
        applyTagFilters(filters, discoveryRequestBuilder);
        applyEngineFilters(filters, discoveryRequestBuilder);
    }

    private static void applyGradleStyleFilters(TestFilters filters, LauncherDiscoveryRequestBuilder discoveryRequestBuilder) {
        // TestPatternDiscoveryFilter is added only when buildGradleStyleFilter found at least one
        // pattern; otherwise the request gets no pattern filter.
        Optional<TestPatternDiscoveryFilter> gradleStyleFilter = buildGradleStyleFilter(filters).map(TestPatternDiscoveryFilter::new);
        gradleStyleFilter.ifPresent(discoveryRequestBuilder::filters);
    }

    /**
     * Returns empty when all three pattern lists are empty, so the request can skip pattern
     * filtering. If any list has entries, the filter is built from all three, and an empty list
     * places no restriction. The constructor takes includes, excludes, then command-line includes,
     * which differs from the order of the checks above.
     */
    static Optional<TestPatternFilter> buildGradleStyleFilter(TestFilters filters) {
        if (filters.getGradleStyleIncludes().isEmpty()
                    && filters.getGradleStyleCommandLineIncludes().isEmpty()
                        && filters.getGradleStyleExcludes().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(
            new TestPatternFilter(
                filters.getGradleStyleIncludes(), filters.getGradleStyleExcludes(), filters.getGradleStyleCommandLineIncludes()
            )
        );
    }

    private static void applyTagFilters(TestFilters filters, LauncherDiscoveryRequestBuilder discoveryRequestBuilder) {
        if (!filters.getIncludeTags().isEmpty()) {
            // Include and exclude tags become two separate filters, and a test must pass both;
            // each set is copied into a list for the List-taking factory.
            discoveryRequestBuilder.filters(TagFilter.includeTags(new ArrayList<>(filters.getIncludeTags())));
        }
        if (!filters.getExcludeTags().isEmpty()) {
            discoveryRequestBuilder.filters(TagFilter.excludeTags(new ArrayList<>(filters.getExcludeTags())));
        }
    }

    private static void applyEngineFilters(TestFilters filters, LauncherDiscoveryRequestBuilder discoveryRequestBuilder) {
        if (!filters.getIncludeEngines().isEmpty()) {
            discoveryRequestBuilder.filters(EngineFilter.includeEngines(new ArrayList<>(filters.getIncludeEngines())));
        }
        if (!filters.getExcludeEngines().isEmpty()) {
            discoveryRequestBuilder.filters(EngineFilter.excludeEngines(new ArrayList<>(filters.getExcludeEngines())));
        }
    }

    /**
     * Each branch unwraps one TestSelector subtype. Any other subtype is rejected with
     * IllegalArgumentException naming its runtime class rather than silently skipped, so a new
     * subtype needs its own branch here.
     */
    static DiscoverySelector toDiscoverySelector(TestSelector testSelector) {
        if (testSelector instanceof TestSelector.TestIdSelector) {
            return DiscoverySelectors.selectUniqueId(((TestSelector.TestIdSelector) testSelector).getTestId().getValue());
        } else if (testSelector instanceof TestSelector.ClassSelector) {
            return DiscoverySelectors.selectClass(((TestSelector.ClassSelector) testSelector).getClassName());
        } else if (testSelector instanceof TestSelector.MethodSelector) {
            TestSelector.MethodSelector methodSelector = (TestSelector.MethodSelector) testSelector;
            return DiscoverySelectors.selectMethod(methodSelector.getClassName(), methodSelector.getMethodName(), methodSelector.getMethodParameterTypes());
        } else {
            throw new IllegalArgumentException("testSelector is not one of the expected types but was: " + testSelector.getClass());
        }
    }

}
