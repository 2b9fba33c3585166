/*
 * Decides whether classes and methods pass include, command-line include and exclude patterns
 * written with '*' wildcards. Each pattern string becomes a TestPattern holding a full-match regex
 * and the dot-separated parts before its first '*'. It also picks two strategies: names are cut to
 * their simple name when the pattern starts with an uppercase letter, and the last part must
 * either equal the name part or only prefix it. Both include lists must accept a name, an empty
 * list accepting everything, and the exclude list must not match. includesClass uses part-wise
 * prefix matching, so a class survives when a pattern targets one of its methods; matchesClassName
 * and exclusion use whole-name regex matching.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.nullability.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

class TestPatternFilter {

    private final List<TestPattern> includePatterns;
    private final List<TestPattern> excludePatterns;
    private final List<TestPattern> commandLinePatterns;

    TestPatternFilter(Collection<String> includedTests, Collection<String> excludedTests, Collection<String> includedTestsCommandLine) {
        this.includePatterns = toPatterns(includedTests);
        this.excludePatterns = toPatterns(excludedTests);
        this.commandLinePatterns = toPatterns(includedTestsCommandLine);
    }

    private static List<TestPattern> toPatterns(Collection<String> patterns) {
        List<TestPattern> result = new ArrayList<TestPattern>(patterns.size());
        for (String pattern : patterns) {
            result.add(new TestPattern(pattern));
        }
        return result;
    }

    /**
     * A method passes when each non-empty include list matches it, either as class.method or by
     * its bare class name, and no exclusion applies. A null methodName means only the class is
     * being judged.
     */
    public boolean includesMethod(String className, @Nullable String methodName) {
        return matchesIncludedMethod(includePatterns, className, methodName)
            && matchesIncludedMethod(commandLinePatterns, className, methodName)
            && !isMethodExcluded(className, methodName);
    }

    /**
     * Includes are checked by prefix, so a pattern such as org.example.FooTest.testA keeps
     * org.example.FooTest in play; an exclude needs a full-name match of the class.
     */
    public boolean includesClass(String fullQualifiedClassName) {
        return matchesIncludes(includePatterns, fullQualifiedClassName)
            && matchesIncludes(commandLinePatterns, fullQualifiedClassName)
            && !isExcluded(fullQualifiedClassName);
    }

    /**
     * Unlike includesClass, includes here must match the whole name, so org.example.FooTest.testA
     * does not match org.example.FooTest.
     */
    public boolean matchesClassName(String fullQualifiedClassName) {
        return matchesOptionalPatterns(includePatterns, fullQualifiedClassName)
            && matchesOptionalPatterns(commandLinePatterns, fullQualifiedClassName)
            && !isExcluded(fullQualifiedClassName);
    }

    /**
     * Include filters define allow list of prefixes - if the test class name starts with any filter the filter matches.
     */
    private static boolean matchesIncludes(List<TestPattern> includePatterns, String fullQualifiedName) {
        if (includePatterns.isEmpty()) {
            return true;
        }
        return matchesAnyPrefix(includePatterns, fullQualifiedName);
    }

    /**
     * Exclude filters define block list of class names - if the class name matches any filter the filter matches.
     */
    private boolean isExcluded(String fullQualifiedName) {
        if (excludePatterns.isEmpty()) {
            return false;
        }
        return matchesAnyClass(excludePatterns, fullQualifiedName);
    }

    private static boolean matchesOptionalPatterns(List<TestPattern> patterns, String fullQualifiedName) {
        if (patterns.isEmpty()) {
            return true;
        }
        return matchesAnyClass(patterns, fullQualifiedName);
    }

    private static boolean matchesAnyClass(List<TestPattern> patterns, String fullQualifiedName) {
        for (TestPattern pattern : patterns) {
            if (pattern.matchesFullName(fullQualifiedName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAnyPrefix(List<TestPattern> patterns, String fullQualifiedName) {
        for (TestPattern pattern : patterns) {
            if (pattern.matchesPrefixParts(fullQualifiedName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesIncludedMethod(List<TestPattern> includePatterns, String className, @Nullable String methodName) {
        if (includePatterns.isEmpty()) {
            return true;
        }
        return matchesAnyMethod(includePatterns, className, methodName);
    }

    private boolean isMethodExcluded(String className, @Nullable String methodName) {
        if (excludePatterns.isEmpty()) {
            return false;
        }
        // If no method name is provided, check if the class's full name matches to exclude
        if (matchesAnyClass(excludePatterns, className) && methodName == null) {
            return true;
        }
        return matchesAnyMethod(excludePatterns, className, methodName);
    }

    /**
     * A pattern matching the bare class name also counts. So excluding *.FooTest removes every
     * method of FooTest, and including it admits them all.
     */
    private static boolean matchesAnyMethod(List<TestPattern> patterns, String className, @Nullable String methodName) {
        for (TestPattern pattern : patterns) {
            if (pattern.matchesMethod(className, methodName)) {
                return true;
            }
            if (pattern.matchesFullName(className)) {
                return true;
            }
        }
        return false;
    }

    private static class TestPattern {
        private final Pattern regex;
        private final String[] nameParts;
        private final ElementMatcher elementMatcher;
        private final NameResolver nameResolver;

        /**
         * For example, org.example.Foo* gives the parts org, example, Foo with prefix matching.
         * FooTest gives the single part FooTest, with exact matching and simple-name resolution.
         */
        private TestPattern(String pattern) {
            this.regex = toRegex(pattern);
            this.nameResolver = startsWithUppercase(pattern) ? new SimpleNameResolver() : new FullNameResolver();
            int index = pattern.indexOf('*');
            if (index == -1) {
                nameParts = pattern.split("\\.", -1);
                elementMatcher = new ExactElementMatcher();
            } else {
                // The -1 limit keeps trailing empty parts, so org.example.* yields org, example
                // and an empty last part, which every class part starts with.
                nameParts = pattern.substring(0, index).split("\\.", -1);
                elementMatcher = new PrefixElementMatcher();
            }
        }

        /**
         * Each '*' becomes .* and the literal pieces are quoted, so dots and '$' match only
         * themselves. Example: *Test splits into an empty piece and Test, giving .*.* then quoted
         * Test, which fully matches FooTest but not FooTests.
         */
        private static Pattern toRegex(String pattern) {
            StringBuilder result = new StringBuilder();
            for (String str : pattern.split("\\*", -1)) {
                if (str.equals("")) {
                    result.append(".*");
                } else {
                    if (result.length() > 0) {
                        result.append(".*");
                    }
                    result.append(Pattern.quote(str));
                }
            }
            return Pattern.compile(result.toString());
        }

        /**
         * Walks the class name part by part against the pattern parts and can succeed early. It
         * succeeds at the second-to-last pattern part when that is also the class's last part and
         * the simple names agree, the last pattern part then being a method name. It also succeeds
         * at the last pattern part when the element matcher accepts it. Any earlier part that
         * differs fails the match.
         */
        private boolean matchesPrefixParts(String fullQualifiedName) {
            if (hasNoParts()) {
                return true;
            }

            // With the simple-name resolver the class name becomes a single part, so FooTest.testA
            // matches org.example.FooTest at index 0 through matchesClassPart.
            String fullyQualifiedName = nameResolver.resolve(fullQualifiedName);
            String[] classNameArray = fullyQualifiedName.split("\\.");

            // Allows a class name one part shorter than the pattern, for patterns ending in a
            // method name. Example: pattern org.example.FooTest.testA against org.example.FooTest
            // succeeds at index 2 through matchesClassPart.
            if (isShorterThanPattern(classNameArray)) {
                return false;
            }

            for (int i = 0; i < nameParts.length; i++) {
                if (matchesClassPart(classNameArray, i)) {
                    return true;
                }
                if (matchesLastPart(classNameArray, i)) {
                    return true;
                }
                if (!classNameArray[i].equals(nameParts[i])) {
                    return false;
                }
            }
            return false;
        }

        private boolean matchesFullName(String fullQualifiedName) {
            String fullyQualifiedName = nameResolver.resolve(fullQualifiedName);
            return regex.matcher(fullyQualifiedName).matches();
        }

        /**
         * For uppercase patterns the class is cut first, so FooTest.testA matches class
         * org.example.FooTest with method testA.
         */
        private boolean matchesMethod(String fullQualifiedName, @Nullable String methodName) {
            if (methodName == null) {
                return false;
            }
            String fullyQualifiedName = nameResolver.resolve(fullQualifiedName);
            String test = fullyQualifiedName + "." + methodName;
            return regex.matcher(test).matches();
        }

        private boolean matchesClassPart(String[] className, int index) {
            return index == nameParts.length - 2 && index == className.length - 1 && matchesSimpleName(className[index], nameParts[index]);
        }

        private boolean matchesLastPart(String[] className, int index) {
            return index == nameParts.length - 1 && elementMatcher.matches(className[index], nameParts[index]);
        }

        private boolean hasNoParts() {
            return nameParts.length == 0;
        }

        private boolean isShorterThanPattern(String[] classNameArray) {
            return classNameArray.length < nameParts.length - 1;
        }

        private static boolean startsWithUppercase(String pattern) {
            // An empty pattern counts as not uppercase and so keeps full names.
            return pattern.length() > 0 && Character.isUpperCase(pattern.charAt(0));
        }
    }

    /**
     * Keeps only the text after the last '.', so org.example.FooTest becomes FooTest; a name
     * without dots is returned unchanged.
     */
    private static String simpleName(String string) {
        int index = string.lastIndexOf('.');
        if (index < 0) {
            return string;
        }
        return string.substring(index + 1);
    }

    /**
     * Checks whether the class name matches the pattern name. For patterns naming inner classes, the part of the
     * pattern before the first '$' is compared.
     */
    private static boolean matchesSimpleName(String simpleClassName, String patternSimpleClassName) {
        if (simpleClassName.equals(patternSimpleClassName)) {
            return true;
        }
        if (patternSimpleClassName.contains("$")) {
            // match inner classes by the part of the name before the first '$'
            return simpleClassName.equals(patternSimpleClassName.substring(0, patternSimpleClassName.indexOf('$')));
        }
        return false;
    }

    private interface NameResolver {
        String resolve(String fullQualifiedName);
    }

    private interface ElementMatcher {
        boolean matches(String classPart, String patternPart);
    }

    private static class ExactElementMatcher implements ElementMatcher {
        @Override
        public boolean matches(String classPart, String patternPart) {
            return matchesSimpleName(classPart, patternPart);
        }
    }

    private static class PrefixElementMatcher implements ElementMatcher {
        @Override
        public boolean matches(String classPart, String patternPart) {
            // Also consults matchesSimpleName, so a pattern part such as Outer$Inner still accepts
            // the class part Outer, which startsWith alone would reject.
            return classPart.startsWith(patternPart) || matchesSimpleName(classPart, patternPart);
        }
    }

    private static class SimpleNameResolver implements NameResolver {
        @Override
        public String resolve(String fullQualifiedName) {
            return simpleName(fullQualifiedName);
        }
    }

    private static class FullNameResolver implements NameResolver {
        @Override
        public String resolve(String fullQualifiedName) {
            return fullQualifiedName;
        }
    }

}
