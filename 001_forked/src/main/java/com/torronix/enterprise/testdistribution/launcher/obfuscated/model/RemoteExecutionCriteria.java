/*
 * Execution criteria for remote execution, built only through create since its constructor is
 * private.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

import java.util.Set;

public final class RemoteExecutionCriteria extends ExecutionCriteria {

    private RemoteExecutionCriteria(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        super(includeClasses, includeAnnotationClasses);
    }

    public static RemoteExecutionCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        return new RemoteExecutionCriteria(includeClasses, includeAnnotationClasses);
    }
}
