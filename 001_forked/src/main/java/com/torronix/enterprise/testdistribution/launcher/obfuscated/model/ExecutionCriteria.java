/*
 * Holds the class-name patterns and annotation class names that make a test eligible for one
 * execution target, shared by the local and remote kinds.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

import java.util.Set;

/**
 * The class-name patterns and annotation classes whose tests qualify for one execution target.
 */
public abstract class ExecutionCriteria {

    private final Set<String> includeClasses;
    private final Set<String> includeAnnotationClasses;

    /**
     * Package-private, so only subclasses in this package can exist. Both sets are stored as
     * passed, not copied.
     */
    ExecutionCriteria(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        this.includeClasses = includeClasses;
        this.includeAnnotationClasses = includeAnnotationClasses;
    }

    public Set<String> getIncludeClasses() {
        return includeClasses;
    }

    public Set<String> getIncludeAnnotationClasses() {
        return includeAnnotationClasses;
    }
}
