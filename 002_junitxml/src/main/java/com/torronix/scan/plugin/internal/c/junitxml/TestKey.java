package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.scan.plugin.internal.util.ReportSpec;

/**
 * A test as its task node knows it.
 */
interface TestKey {

    /**
     * TestNode tells tests apart by what writeTo puts, not by these getters.
     */
    String getName();

    String getClassName();

    /**
     * Spells out the test's identity.
     */
    void writeTo(ReportSpec out);

}
