package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestFilters;

import java.util.ArrayList;
import java.util.Optional;

import org.junit.platform.engine.Filter;
import org.junit.platform.launcher.EngineFilter;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;

/**
 * Configures filters for JUnit Platform LauncherDiscoveryRequestBuilder.
 *
 *
 * <h2>Filter Types</h2>
 * <ul>
 * <li>Gradle-style filters - combined into a single Filter</li>
 * <li>EngineFilter - filter by engine ID</li>
 * <li>TagFilter - filter by test tag</li>
 * </ul>
 *
 *
 * <h2>AND Semantics</h2>
 * <p>All filters are added to LauncherDiscoveryRequestBuilder, so all must pass.</p>
 */
class LauncherFilterConfigurer {

    /**
     * Applies all filters to the LauncherDiscoveryRequestBuilder.
     *
     * @param filters the filters to apply
     * @param requestBuilder the launcher request builder to configure
     */
    static void applyFilters(TestFilters filters, LauncherDiscoveryRequestBuilder requestBuilder) {
        // Every added filter narrows discovery, so the order of these calls doesn't change which
        // tests are selected.
        applyGradleStyleFilters(filters, requestBuilder);

        applyTagFilters(filters, requestBuilder);

        applyEngineFilters(filters, requestBuilder);
    }

    /**
     * Applies combined Gradle-style filters.
     *
     * <p>The combined {@link TestPatternFilter} is wrapped in an adapter implementing
     * JUnit's {@link Filter} interface before being added to the requestBuilder.
     */
    private static void applyGradleStyleFilters(TestFilters filters, LauncherDiscoveryRequestBuilder requestBuilder) {
        createGradleStyleFilter(filters)
            .map(TestPatternDiscoveryFilter::new)
            .ifPresent(requestBuilder::filters);
    }

    /**
     * Creates a combined TestPatternFilter from the Gradle-style include, exclude and
     * command-line include patterns if any exist.
     *
     * @param filters the filters to extract patterns from
     * @return a combined filter with all patterns, or Optional.empty() if no Gradle-style filters present
     */
    static Optional<TestPatternFilter> createGradleStyleFilter(TestFilters filters) {
        // No Gradle-style filter is added when all three pattern sets are empty, so discovery
        // isn't narrowed at all.
        if (filters.getGradleStyleIncludes().isEmpty() &&
            filters.getGradleStyleCommandLineIncludes().isEmpty() &&
            filters.getGradleStyleExcludes().isEmpty()) {
            return Optional.empty();
        }

        // Includes, excludes and command-line includes are passed in that order to a single
        // combined filter instead of separate launcher filters.
        return Optional.of(new TestPatternFilter(
            filters.getGradleStyleIncludes(),
            filters.getGradleStyleExcludes(),
            filters.getGradleStyleCommandLineIncludes()
        ));
    }

    /**
     * Applies tag include/exclude filters.
     */
    private static void applyTagFilters(TestFilters filters, LauncherDiscoveryRequestBuilder requestBuilder) {
        // An empty tag set is skipped here because it would not mean "no restriction" to the
        // launcher filter.
        if (!filters.getIncludeTags().isEmpty()) {
            // The tag set is copied into a new list before it is handed to the launcher filter.
            requestBuilder.filters(TagFilter.includeTags(new ArrayList<>(filters.getIncludeTags())));
        }

        if (!filters.getExcludeTags().isEmpty()) {
            requestBuilder.filters(TagFilter.excludeTags(new ArrayList<>(filters.getExcludeTags())));
        }
    }

    /**
     * Applies engine include/exclude filters.
     */
    private static void applyEngineFilters(TestFilters filters, LauncherDiscoveryRequestBuilder requestBuilder) {
        // Engine filters are added only when IDs are given; an absent filter lets every engine
        // through.
        if (!filters.getIncludeEngines().isEmpty()) {
            requestBuilder.filters(EngineFilter.includeEngines(new ArrayList<>(filters.getIncludeEngines())));
        }

        if (!filters.getExcludeEngines().isEmpty()) {
            requestBuilder.filters(EngineFilter.excludeEngines(new ArrayList<>(filters.getExcludeEngines())));
        }
    }

}
