package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.LocalExecutionCriteria;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.RemoteExecutionCriteria;

/**
 * Brings execution criteria into the form they are matched in: include annotation classes by
 * their binary names, include classes unchanged.
 */
class ExecutionCriteriaSupport {

    /**
     * Only the annotation classes are rewritten; include classes stay as given. A new criteria
     * object is returned and the given one is not changed.
     */
    static LocalExecutionCriteria normalize(LocalExecutionCriteria criteria) {
        return LocalExecutionCriteria.create(criteria.getIncludeClasses(), ClassNames.normalize(criteria.getIncludeAnnotationClasses()));
    }

    /**
     * Same rule as for local criteria.
     */
    static RemoteExecutionCriteria normalize(RemoteExecutionCriteria criteria) {
        return RemoteExecutionCriteria.create(criteria.getIncludeClasses(), ClassNames.normalize(criteria.getIncludeAnnotationClasses()));
    }
}
