/*
 * Immutable instant held as epoch milliseconds; plusMillis returns a new instance, and toString
 * prints the ISO-8601 UTC form, so 1500 gives 1970-01-01T00:00:01.500Z.
 */
package com.torronix.scan.plugin.internal.events.time;

import java.time.Instant;

/**
 * An instant of the build.
 */
public final class Timestamp {

    private final long epochMillis;

    private Timestamp(long epochMillis) {
        this.epochMillis = epochMillis;
    }

    public static Timestamp of(long epochMillis) {
        return new Timestamp(epochMillis);
    }

    public Timestamp plusMillis(long millis) {
        return new Timestamp(epochMillis + millis);
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(epochMillis).toString();
    }
}
