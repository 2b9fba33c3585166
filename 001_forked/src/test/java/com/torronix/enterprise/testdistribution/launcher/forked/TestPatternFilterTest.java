/*
 * Pins down how TestPatternFilter matches class and method names against include, exclude and
 * command-line include patterns, and how ClassNames.normalize rewrites dotted nested-class names.
 * includesClass keeps a class whenever a pattern could still match it or one of its members.
 * matchesClassName needs the pattern to match the full class name, and includesMethod decides for
 * one method.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestPatternFilterTest {

    private static final Set<String> NONE = Collections.emptySet();

    /**
     * Keeps insertion order.
     */
    private static Set<String> set(String... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    private static TestPatternFilter includes(String... patterns) {
        return new TestPatternFilter(set(patterns), NONE, NONE);
    }

    @Test
    void includesMatchClassesByPrefix() {
        // A pattern naming a method includes its class at class level, but only that method at
        // method level.
        TestPatternFilter method = includes("com.foo.Bar.testX");
        assertTrue(method.includesClass("com.foo.Bar"));
        assertFalse(method.includesClass("com.foo.Baz"));
        assertTrue(method.includesMethod("com.foo.Bar", "testX"));
        assertFalse(method.includesMethod("com.foo.Bar", "testY"));

        // A plain prefix ends at a dot boundary: "com.foo" covers com.foo.Bar but not
        // com.foobar.Bar.
        TestPatternFilter packagePrefix = includes("com.foo");
        assertTrue(packagePrefix.includesClass("com.foo.Bar"));
        assertFalse(packagePrefix.includesClass("com.foobar.Bar"));
        assertFalse(packagePrefix.matchesClassName("com.foo.Bar"), "a class-name match needs the full name");
    }

    @Test
    void wildcardsMatchSegmentsAndSpanDots() {
        TestPatternFilter packageWildcard = includes("com.foo.*");
        assertTrue(packageWildcard.includesClass("com.foo.Bar"));
        assertFalse(packageWildcard.includesClass("com.foobar.Bar"));

        TestPatternFilter namePrefix = includes("com.foo.Ba*");
        assertTrue(namePrefix.includesClass("com.foo.Bar"));
        assertFalse(namePrefix.includesClass("com.foo.Qux"));

        // A leading wildcard spans the package. Neither the class BarSpec nor its method test ends
        // in "Test", so that method is not included.
        TestPatternFilter leading = includes("*Test");
        assertTrue(leading.matchesClassName("com.foo.BarTest"));
        assertFalse(leading.includesMethod("com.foo.BarSpec", "test"));
    }

    @Test
    void uppercasePatternsMatchSimpleNamesAndInnerClasses() {
        // An uppercase first letter makes the pattern match a simple class name in any package.
        TestPatternFilter simpleName = includes("FooTest");
        assertTrue(simpleName.includesClass("com.a.FooTest"));
        assertFalse(simpleName.includesClass("com.a.BarTest"));

        TestPatternFilter inner = includes("com.foo.Bar$Inner");
        assertTrue(inner.includesClass("com.foo.Bar"), "the outer class is included so the inner one can be found");
        assertTrue(inner.includesClass("com.foo.Bar$Inner"));
    }

    @Test
    void excludesNeedAFullNameAndCommandLineIncludesNarrowTheIncludes() {
        // Excludes match full names: "com.foo.Bar" removes that class but not com.foo.BarTest, and
        // "*Slow*" removes any method whose name contains Slow.
        TestPatternFilter excludes = new TestPatternFilter(NONE, set("com.foo.Bar", "*Slow*"), NONE);
        assertFalse(excludes.includesClass("com.foo.Bar"));
        assertTrue(excludes.includesClass("com.foo.BarTest"));
        assertFalse(excludes.includesMethod("com.foo.Bar", "fast"));
        assertFalse(excludes.includesMethod("com.foo.Other", "testSlowly"));
        assertTrue(excludes.includesMethod("com.foo.Other", "fast"));
        // With a null method only the class name is checked, and neither "*Slow" nor
        // "com.foo.Bar.slow" matches "com.foo.Bar", so the class stays in.
        assertTrue(new TestPatternFilter(NONE, set("*Slow", "com.foo.Bar.slow"), NONE).includesMethod("com.foo.Bar", null), "a class without a method is excluded by its full name only");

        // A test must match both an include and a command-line include: com.foo.Baz.test passes
        // "com.foo.*" but fails "*Bar".
        TestPatternFilter commandLine = new TestPatternFilter(set("com.foo.*"), NONE, set("*Bar"));
        assertTrue(commandLine.includesMethod("com.foo.Bar", "test"));
        assertFalse(commandLine.includesMethod("com.foo.Baz", "test"));
    }

    @Test
    void classNamesBecomeBinaryNamesForNestedClassesOnly() {
        // A dot becomes '$' only between class names: "com.acme.Tags.Slow" turns into
        // "com.acme.Tags$Slow". Package segments and a wildcard segment stay dotted, as in
        // "com.acme.*.Slow".
        assertEquals(set("com.acme.Tags$Slow", "com.acme.Tags", "com.acme.*.Slow", "Tags$Slow$Slower"),
            ClassNames.normalize(set("com.acme.Tags.Slow", "com.acme.Tags", "com.acme.*.Slow", "Tags.Slow.Slower")));
    }
}
