/*
 * Execution criteria for local execution, built only through create since its constructor is
 * private.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

import java.util.Set;

public final class LocalExecutionCriteria extends ExecutionCriteria {

    private LocalExecutionCriteria(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        super(includeClasses, includeAnnotationClasses);
    }

    public static LocalExecutionCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        return new LocalExecutionCriteria(includeClasses, includeAnnotationClasses);
    }
}
