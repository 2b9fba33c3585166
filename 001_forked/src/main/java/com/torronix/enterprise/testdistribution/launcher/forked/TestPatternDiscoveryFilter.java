/*
 * Decides for each discovered test descriptor whether it stays in the plan by asking a
 * TestPatternFilter. Method sources are checked by class and method name, class sources by class
 * name, and descriptors with another kind of source or none are kept.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import org.junit.platform.engine.FilterResult;
import org.junit.platform.engine.TestDescriptor;
import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.PostDiscoveryFilter;

/**
 * Applies a TestPatternFilter to discovered descriptors: methods and classes by their names,
 * anything else is included.
 */
class TestPatternDiscoveryFilter implements PostDiscoveryFilter {

    private final TestPatternFilter filter;

    TestPatternDiscoveryFilter(TestPatternFilter filter) {
        this.filter = filter;
    }

    @Override
    public FilterResult apply(TestDescriptor descriptor) {
        // A descriptor without a source, such as an engine root, is always included.
        boolean included = descriptor.getSource().map(this::includes).orElse(true);
        // The reason texts are built lazily, only when the result's reason is asked for.
        return FilterResult.includedIf(included, () -> "matches the test patterns", () -> "does not match the test patterns");
    }

    private boolean includes(TestSource source) {
        if (source instanceof MethodSource) {
            MethodSource methodSource = (MethodSource) source;
            return filter.includesMethod(methodSource.getClassName(), methodSource.getMethodName());
        } else if (source instanceof ClassSource) {
            return filter.includesClass(((ClassSource) source).getClassName());
        }
        // File, package or other sources cannot be matched by name, so they pass.
        return true;
    }
}
