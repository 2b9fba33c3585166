/*
 * Provides the Clock implementations.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.time;

import java.time.Instant;

public final class Clocks {

    private Clocks() {
    }

    /**
     * The system clock.
     */
    public static Clock system() {
        // Each call to now reads the system clock afresh.
        return Instant::now;
    }

}
