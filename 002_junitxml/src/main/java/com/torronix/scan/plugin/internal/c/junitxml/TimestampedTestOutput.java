/*
 * Pairs an event of any type with the timestamp it belongs to; both fields are final.
 */
package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.scan.plugin.internal.events.time.Timestamp;

final class TimestampedTestOutput<T> {

    final Timestamp timestamp;
    final T event;

    TimestampedTestOutput(Timestamp timestamp, T event) {
        this.timestamp = timestamp;
        this.event = event;
    }
}
