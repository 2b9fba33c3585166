/*
 * Checks SpockFeatureMatcher against a plain Java class that carries Spock's spec and feature
 * metadata annotations, so no Groovy spec is needed. The matcher reports whether a class is a spec
 * and whether it is stepwise, and maps a reported test name back to the feature names it could
 * come from, with #name placeholders in a feature name standing for parameter values.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.spockframework.runtime.model.FeatureMetadata;
import org.spockframework.runtime.model.SpecMetadata;
import spock.lang.Stepwise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpockFeatureMatcherTest {

    /**
     * SpecMetadata marks the class as a spec, and Stepwise makes isStepwise true.
     */
    @SpecMetadata(filename = "CalculatorSpec.groovy", line = 1)
    @Stepwise
    public static class CalculatorSpec {
        @FeatureMetadata(name = "adds #a and #b", ordinal = 0, line = 2, parameterNames = {"a", "b"}, blocks = {})
        public void $spock_feature_0_0() {
        }

        @FeatureMetadata(name = "adds (#a)", ordinal = 1, line = 3, parameterNames = {"a"}, blocks = {})
        public void $spock_feature_0_1() {
        }

        @FeatureMetadata(name = "subtracts", ordinal = 2, line = 4, parameterNames = {}, blocks = {})
        public void $spock_feature_0_2() {
        }
    }

    @Test
    void matchesAFailedTestNameToItsFeatureMethods() {
        SpockFeatureMatcher matcher = new SpockFeatureMatcher(CalculatorSpec.class);

        assertTrue(matcher.isSpockSpec());
        assertTrue(matcher.isStepwise());
        assertEquals(Collections.singleton("subtracts"), matcher.findFeatureMethodNames("subtracts"));
        // "adds 1 and 2" fits "adds #a and #b" with a=1 and b=2, but lacks the parentheses of
        // "adds (#a)".
        assertEquals(Collections.singleton("adds #a and #b"), matcher.findFeatureMethodNames("adds 1 and 2"));
        // An iteration name with its parameter list appended can fit more than one feature, and
        // every fitting name is returned.
        assertEquals(new HashSet<>(Arrays.asList("adds #a and #b", "adds (#a)")), matcher.findFeatureMethodNames("adds (x) and y [a: (x), b: y, #0]"));
        // No fitting feature gives an empty set rather than null.
        assertEquals(Collections.emptySet(), matcher.findFeatureMethodNames("multiplies"));
    }

    @Test
    void aClassWithoutSpockAnnotationsIsNoSpec() {
        SpockFeatureMatcher matcher = new SpockFeatureMatcher(SpockFeatureMatcherTest.class);

        assertFalse(matcher.isSpockSpec());
        assertFalse(matcher.isStepwise());
    }
}
