/*
 * Builds a test-identifier filter from include class patterns and include annotation patterns. A
 * class source passes if it matches any configured criterion. When both sets are empty, an
 * accept-all filter with an empty selection is returned. Otherwise a collector records the
 * matching identifiers as a stream flows through it, while passing every element on unchanged.
 * Because peek is lazy, getSelected only reflects the elements that have actually been consumed
 * downstream.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.launcher.TestIdentifier;

abstract class TestSelectionFilter {

    static TestSelectionFilter fromIncludes(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        List<Predicate<ClassSource>> mustRunFilters = new ArrayList<>();

        addClassFilter(includeClasses, mustRunFilters);

        // Annotation names are normalized before they are matched. Class names are used as given.
        addAnnotationFilter(ClassNames.normalize(includeAnnotationClasses), mustRunFilters);

        // The criteria are OR-ed together, so with both sets given, a class passes on a name match
        // or an annotation match. An empty list reduces to an empty Optional, which selects
        // AcceptAllFilter.
        return mustRunFilters.stream().reduce(Predicate::or)
            .map(TestSelectionFilter::toIdentifierPredicate)
            .<TestSelectionFilter>map(MatchingIdentifierCollector::new)
            .orElseGet(AcceptAllFilter::new);
    }

    private static void addClassFilter(Set<String> includeClasses, List<Predicate<ClassSource>> mustRunFilters) {
        if (!includeClasses.isEmpty()) {
            // Only the include set is filled; the other two sets are passed empty.
            TestPatternFilter filter = new TestPatternFilter(includeClasses, Collections.emptySet(), Collections.emptySet());
            mustRunFilters.add(source -> filter.matchesClassName(source.getClassName()));
        }
    }

    private static void addAnnotationFilter(Set<String> includeAnnotationClasses, List<Predicate<ClassSource>> mustRunFilters) {
        if (!includeAnnotationClasses.isEmpty()) {
            AnnotationFilter annotationFilter = AnnotationFilter.create(includeAnnotationClasses);
            mustRunFilters.add(source -> annotationFilter.matches(source.getJavaClass()));
        }
    }

    /**
     * Identifiers without a class source, such as method-level nodes, never match.
     */
    private static Predicate<TestIdentifier> toIdentifierPredicate(Predicate<ClassSource> filter) {
        return identifier -> identifier.getSource()
            .filter(ClassSource.class::isInstance)
            .map(ClassSource.class::cast)
            .filter(filter)
            .isPresent();
    }

    abstract Set<TestIdentifier> getSelected();

    abstract Stream<TestIdentifier> filter(Stream<TestIdentifier> stream);

    private static class MatchingIdentifierCollector extends TestSelectionFilter {

        private final Predicate<TestIdentifier> filter;
        /**
         * Insertion order keeps matches in first-seen order and drops repeats of the same
         * identifier.
         */
        private final Set<TestIdentifier> matched = new LinkedHashSet<>();

        private MatchingIdentifierCollector(Predicate<TestIdentifier> filter) {
            this.filter = filter;
        }

        private void collect(TestIdentifier testIdentifier) {
            if (filter.test(testIdentifier)) {
                matched.add(testIdentifier);
            }
        }

        @Override
        Set<TestIdentifier> getSelected() {
            return matched;
        }

        @Override
        Stream<TestIdentifier> filter(Stream<TestIdentifier> stream) {
            // peek leaves the stream itself untouched, so filtering here only records matches and
            // removes nothing.
            return stream.peek(this::collect);
        }
    }

    private static class AcceptAllFilter extends TestSelectionFilter {

        @Override
        Set<TestIdentifier> getSelected() {
            return Collections.emptySet();
        }

        @Override
        Stream<TestIdentifier> filter(Stream<TestIdentifier> stream) {
            return stream;
        }
    }

    private static class AnnotationFilter {

        private final TestPatternFilter annotationMatcher;

        private AnnotationFilter(TestPatternFilter annotationMatcher) {
            this.annotationMatcher = annotationMatcher;
        }

        static AnnotationFilter create(Set<String> includeAnnotationClasses) {
            TestPatternFilter annotationMatcher = new TestPatternFilter(includeAnnotationClasses, Collections.emptySet(), Collections.emptySet());
            return new AnnotationFilter(annotationMatcher);
        }

        boolean matches(Class<?> clazz) {
            // Checks the names of the annotations returned by getAnnotations, which include
            // inherited ones, and passes if any one matches a pattern.
            return Arrays.stream(clazz.getAnnotations())
                    .map(Annotation::annotationType)
                    .map(Class::getName)
                    .anyMatch(annotationMatcher::matchesClassName);
        }
    }

}
