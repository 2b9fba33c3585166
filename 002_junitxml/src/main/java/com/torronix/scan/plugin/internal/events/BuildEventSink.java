package com.torronix.scan.plugin.internal.events;

import com.torronix.scan.plugin.internal.events.time.Timestamp;

/**
 * Takes the build's events; the plugin hands it in.
 */
public interface BuildEventSink {

    /**
     * The time travels beside the event, since the event classes carry no time of their own.
     */
    void append(Timestamp timestamp, Object event);

}
