/*
 * Carries the options that narrow the selected tests: Gradle-style name patterns, tags and
 * engines. All seven sets are stored as passed, not copied, so a caller who changes a set
 * afterwards changes these filters. ForkedTestLauncher fills them from its options, each set empty
 * when the option is absent.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

import java.util.Set;

/**
 * Which of the selected tests run: Gradle-style name patterns, tags and engines.
 */
public final class TestFilters {

    /**
     * From --include; name patterns a test must match.
     */
    private final Set<String> gradleStyleIncludes;
    /**
     * From --exclude; name patterns that remove a test.
     */
    private final Set<String> gradleStyleExcludes;
    /**
     * From --include-cli; name patterns given on the build's command line, kept apart from the
     * configured includes.
     */
    private final Set<String> gradleStyleCommandLineIncludes;
    /**
     * From --include-tag and --exclude-tag.
     */
    private final Set<String> includeTags;
    private final Set<String> excludeTags;
    /**
     * From --include-engine and --exclude-engine; engine ids.
     */
    private final Set<String> includeEngines;
    private final Set<String> excludeEngines;

    private TestFilters(Set<String> gradleStyleIncludes, Set<String> gradleStyleExcludes, Set<String> gradleStyleCommandLineIncludes,
                        Set<String> includeTags, Set<String> excludeTags, Set<String> includeEngines, Set<String> excludeEngines) {
        this.gradleStyleIncludes = gradleStyleIncludes;
        this.gradleStyleExcludes = gradleStyleExcludes;
        this.gradleStyleCommandLineIncludes = gradleStyleCommandLineIncludes;
        this.includeTags = includeTags;
        this.excludeTags = excludeTags;
        this.includeEngines = includeEngines;
        this.excludeEngines = excludeEngines;
    }

    public static TestFilters create(Set<String> gradleStyleIncludes, Set<String> gradleStyleExcludes, Set<String> gradleStyleCommandLineIncludes,
                                     Set<String> includeTags, Set<String> excludeTags, Set<String> includeEngines, Set<String> excludeEngines) {
        return new TestFilters(gradleStyleIncludes, gradleStyleExcludes, gradleStyleCommandLineIncludes, includeTags, excludeTags, includeEngines, excludeEngines);
    }

    public Set<String> getGradleStyleIncludes() {
        return gradleStyleIncludes;
    }

    public Set<String> getGradleStyleExcludes() {
        return gradleStyleExcludes;
    }

    public Set<String> getGradleStyleCommandLineIncludes() {
        return gradleStyleCommandLineIncludes;
    }

    public Set<String> getIncludeTags() {
        return includeTags;
    }

    public Set<String> getExcludeTags() {
        return excludeTags;
    }

    public Set<String> getIncludeEngines() {
        return includeEngines;
    }

    public Set<String> getExcludeEngines() {
        return excludeEngines;
    }
}
