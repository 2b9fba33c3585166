// Stands in for Gradle, the host: only what this project uses.
package org.gradle.api.tasks.testing;

public final class TestOutputEvent {

    public enum Destination {
        StdOut, StdErr
    }

    private final Destination destination;
    private final String message;

    public TestOutputEvent(Destination destination, String message) {
        this.destination = destination;
        this.message = message;
    }

    public Destination getDestination() {
        return destination;
    }

    public String getMessage() {
        return message;
    }
}
