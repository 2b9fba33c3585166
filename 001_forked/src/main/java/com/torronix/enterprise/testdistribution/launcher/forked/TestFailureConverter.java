package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.SerializedThrowable;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.FailureDetails;
import com.torronix.nullability.Nullable;

import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestIdentifier;

/**
 * Turns the throwable a test failed with into the FailureDetails that are sent.
 */
class TestFailureConverter {

    /**
     * A trimmed stack trace ends with the last frame of the test's own class. When no frame of it
     * is there, or no trimming is asked for, the whole trace is kept.
     */
    FailureDetails convert(TestIdentifier testIdentifier, Throwable throwable, boolean captureTrimmedStackTraces) {
        StackTraceElement[] frames = throwable.getStackTrace();
        // Only method and class sources name a class; any other source, or none, gives null, which
        // no frame's class equals, so the whole trace is kept.
        int last = captureTrimmedStackTraces ? lastFrameOf(testIdentifier.getSource().map(TestFailureConverter::className).orElse(null), frames) : -1;
        if (last < 0) {
            return FailureDetails.create(SerializedThrowable.from(throwable));
        }
        // Built like the first lines of printStackTrace, but causes and suppressed exceptions are
        // left out.
        StringBuilder stackTrace = new StringBuilder(throwable.toString());
        // Frames 0 to last are kept inclusively: with last = 2, three frames are written.
        for (int i = 0; i <= last; i++) {
            stackTrace.append(System.lineSeparator()).append("\tat ").append(frames[i]);
        }
        return FailureDetails.create(SerializedThrowable.create(throwable.getClass().getName(), throwable.getMessage(), stackTrace.toString()));
    }

    private static @Nullable String className(TestSource source) {
        if (source instanceof MethodSource) {
            return ((MethodSource) source).getClassName();
        }
        return source instanceof ClassSource ? ((ClassSource) source).getClassName() : null;
    }

    private static int lastFrameOf(@Nullable String className, StackTraceElement[] frames) {
        // Searching from the bottom finds the outermost frame of the test class, so calls made
        // inside the class stay and only the frames below it are cut.
        for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i].getClassName().equals(className)) {
                return i;
            }
        }
        return -1;
    }
}
