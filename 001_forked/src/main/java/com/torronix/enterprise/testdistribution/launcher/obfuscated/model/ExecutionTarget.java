/*
 * Names the two places a test can be executed.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

public enum ExecutionTarget {
    LOCAL_EXECUTION, REMOTE_EXECUTION
}
