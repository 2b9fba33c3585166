package com.torronix.enterprise.version.gradle;

import com.torronix.enterprise.version.buildagent.BuildAgentVersion;

/**
 * The Gradle versions from which the features the plugin relies on are there.
 */
public final class GradleVersions {

    /**
     * Compared with isAtLeast, so 4.10 and every later version qualify.
     */
    public static final BuildAgentVersion TEST_DESCRIPTOR_DISPLAY_NAME = BuildAgentVersion.of("4.10");
    public static final BuildAgentVersion JUNIT_XML_IMPORT_SUPPORTED = BuildAgentVersion.of("5.0");
    /**
     * These two share a version but stay separate, so each check names its own feature.
     */
    public static final BuildAgentVersion TASK_IDENTITY_BUILD_PATH_GETTER = BuildAgentVersion.of("8.3");
    public static final BuildAgentVersion TASK_IDENTITY_TASK_PATH_GETTER = BuildAgentVersion.of("8.3");

    private GradleVersions() {
    }
}
