package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.Objects;
import java.util.Optional;

import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

class StandaloneClassFilter {

    /**
     * Returns whether the provided {@code classTestIdentifier} has a {@code ClassSource} that is not
     * also the source of any of its ancestors in the test plan.
     */
    static boolean isStandaloneClass(TestIdentifier classTestIdentifier, TestPlan testPlan) {
        return hasClassSource(classTestIdentifier) && !hasSameSourceAncestor(classTestIdentifier, testPlan);
    }

    private static boolean hasClassSource(TestIdentifier identifier) {
        return identifier.getSource().filter(ClassSource.class::isInstance).isPresent();
    }

    /**
     * Walks parents until getParent returns empty at the root. Sources are compared as Optionals,
     * so a class node whose ancestor carries an equal ClassSource is not standalone.
     */
    private static boolean hasSameSourceAncestor(TestIdentifier identifier, TestPlan testPlan) {
        Optional<TestIdentifier> parent = testPlan.getParent(identifier);
        while(parent.isPresent()) {
            if (Objects.equals(parent.get().getSource(), identifier.getSource())) {
                return true;
            } else {
                parent = testPlan.getParent(parent.get());
            }
        }
        return false;
    }

}
