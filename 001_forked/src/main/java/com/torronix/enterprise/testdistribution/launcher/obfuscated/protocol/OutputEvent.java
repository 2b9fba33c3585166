/*
 * Carries text that a test wrote to standard output or error, tagged with the channel it was
 * written to.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import java.time.Instant;

/**
 * Text a test wrote to standard output or standard error.
 */
public final class OutputEvent extends TestEvent {

    private final OutputChannel.Channel channel;
    private final String text;

    private OutputEvent(Instant time, TestNode testId, OutputChannel.Channel channel, String text) {
        super(time, testId);
        this.channel = channel;
        this.text = text;
    }

    public static OutputEvent create(Instant time, TestNode testId, OutputChannel.Channel channel, String text) {
        return new OutputEvent(time, testId, channel, text);
    }

    @Override
    String fields() {
        // The text may hold line breaks or backslashes; MessageWriter escapes them when the
        // message is written.
        return ", channel=" + channel + ", text=" + text;
    }
}
