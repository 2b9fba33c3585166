package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.OutboundMessage;

/**
 * How the forked VM's run ended.
 */
public final class ExecutionOutcome implements OutboundMessage {

    /**
     * toString is what MessageWriter sends, so this field's text is what the parent gets.
     */
    private final SerializedThrowable recoverableFailure;

    private ExecutionOutcome(SerializedThrowable recoverableFailure) {
        this.recoverableFailure = recoverableFailure;
    }

    /**
     * The run failed, but the parent may go on with other tests.
     */
    public static ExecutionOutcome recoverableFailure(SerializedThrowable failure) {
        // The failure goes as class name, message and stack trace text, since the throwable itself
        // is not sent.
        return new ExecutionOutcome(failure);
    }

    @Override
    public String toString() {
        return "ExecutionOutcome{recoverableFailure=" + recoverableFailure + "}";
    }
}
