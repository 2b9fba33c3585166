/*
 * Supplies the current instant, so time can be supplied in place of the system clock.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.time;

import java.time.Instant;

public interface Clock {

    Instant now();

}
