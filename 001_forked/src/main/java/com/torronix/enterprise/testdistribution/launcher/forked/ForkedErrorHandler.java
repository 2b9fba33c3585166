/*
 * Handles a fatal error in the forked VM by printing the message with an [ERROR] prefix and the
 * exception's stack trace to the given stream, then exiting with status 2. As a BiConsumer it can
 * be handed to code that expects a message-and-exception callback.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintStream;
import java.util.function.BiConsumer;

class ForkedErrorHandler implements BiConsumer<String, Exception> {

    private final PrintStream out;

    ForkedErrorHandler(PrintStream out) {
        this.out = out;
    }

    @Override
    @SuppressFBWarnings(value="ERRMSG", justification="caller has access to everything passed to the forked vm anyway so there's no risk of leaking additional information")
    public void accept(String s, Exception exc) {
        // Never returns, because printErrorAndExit ends the VM.
        printErrorAndExit(s, exc);
    }

    @SuppressFBWarnings(value="ERRMSG", justification="caller has access to everything passed to the forked vm anyway so there's no risk of leaking additional information")
    public void printErrorAndExit(String msg, Exception exc) {
        // Print the error and its stack trace to the given stream.
        out.println("[ERROR] " + msg);
        exc.printStackTrace(out);
        // Terminate the forked VM with exit code 2.
        System.exit(2);
    }

}
