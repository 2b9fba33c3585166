/*
 * Holds a throwable as plain strings, so it can be embedded in messages without the throwable's
 * class. from captures the full printed trace, and create accepts a trace built elsewhere, such as
 * a trimmed one.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

import com.torronix.nullability.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class name, message and stack trace of a throwable, in a form that can be sent.
 */
public final class SerializedThrowable {

    private final String className;
    /**
     * Null when the throwable was created without a message.
     */
    private final @Nullable String message;
    private final String stackTrace;

    private SerializedThrowable(String className, @Nullable String message, String stackTrace) {
        this.className = className;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    public static SerializedThrowable create(String className, @Nullable String message, String stackTrace) {
        return new SerializedThrowable(className, message, stackTrace);
    }

    public static SerializedThrowable from(Throwable throwable) {
        // printStackTrace writes the whole trace, with causes and suppressed exceptions, into the
        // StringWriter.
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return create(throwable.getClass().getName(), throwable.getMessage(), stackTrace.toString());
    }

    @Override
    public String toString() {
        // The trace may span many lines; MessageWriter escapes the line breaks so the message
        // stays one line.
        return "SerializedThrowable{className=" + className + ", message=" + message + ", stackTrace=" + stackTrace + "}";
    }
}
