/*
 * Finds the Spock feature methods of a test class whose feature names match a failed test name,
 * and detects the Spock spec and stepwise annotations by their class names. Each public method
 * carrying a FeatureMetadata annotation becomes a FeatureMetadata holding the feature name, which
 * matches either exactly or through a regex built around the name's '#' placeholders.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.nullability.Nullable;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.platform.commons.support.ReflectionSupport;

/**
 * Finds the Spock feature methods whose names match a failed test method name.
 */
class SpockFeatureMatcher {

    /**
     * Matches '#'-prefixed placeholders in feature names.
     */
    private final static Pattern featureNameSeparator = Pattern.compile("#[\\p{L}\\d$_.()&&[^#\\s]]+");

    private final Class<?> testClass;

    SpockFeatureMatcher(Class<?> testClass) {
        this.testClass = testClass;
    }

    boolean isSpockSpec() {
        return hasAnnotation("org.spockframework.runtime.model.SpecMetadata");
    }

    boolean isStepwise() {
        return hasAnnotation("spock.lang.Stepwise");
    }

    private boolean hasAnnotation(String annotationClassName) {
        return Stream.of(testClass.getAnnotations())
            .anyMatch(annotation -> annotationClassName.equals(annotation.annotationType().getName()));
    }

    /**
     * Scans public methods, inherited ones included; the Set removes duplicate names.
     */
    Set<String> findFeatureMethodNames(String failedTestMethodNameMaybeParameterized) {
        return Stream.of(testClass.getMethods())
            .map(SpockFeatureMatcher::toFeatureMetadata)
            .filter(Objects::nonNull)
            .filter(featureMethod -> featureMethod.matchesFeature(failedTestMethodNameMaybeParameterized))
            .map(FeatureMetadata::getName)
            .collect(Collectors.toSet());
    }

    @Nullable
    private static FeatureMetadata toFeatureMetadata(Method method) {
        // Yields null when the method has no FeatureMetadata annotation or no name method can be
        // found, and the caller drops those.
        return Stream.of(method.getAnnotations())
            .filter(annotation -> "org.spockframework.runtime.model.FeatureMetadata".equals(annotation.annotationType().getName()))
            .findAny()
            .flatMap(annotation ->
                // read the feature name from the annotation reflectively
                ReflectionSupport.findMethod(annotation.getClass(), "name")
                    .map(nameMethod -> (String) ReflectionSupport.invokeMethod(nameMethod, annotation))
            )
            .map(FeatureMetadata::new)
            .orElse(null);
    }


    static class FeatureMetadata {
        private final String name;

        FeatureMetadata(String name) {
            this.name = name;
        }

        boolean matchesFeature(String failedTestMethodNameMaybeParameterized) {
            // String.matches must match the whole failed name, not part of it.
            return name.equals(failedTestMethodNameMaybeParameterized) || failedTestMethodNameMaybeParameterized.matches(buildMatchRegex());
        }

        private String buildMatchRegex() {
            // For name "add #a and #b", the split gives "add " and " and ", so the regex is the
            // quoted "add " then .* then the quoted " and " then .*, which matches "add 1 and 2".
            String methodPatternRegex = Stream.of(featureNameSeparator.split(name))
                .map(Pattern::quote)
                .collect(Collectors.joining(".*"));
            return methodPatternRegex + ".*";
        }

        private String getName() {
            return name;
        }

    }

}
