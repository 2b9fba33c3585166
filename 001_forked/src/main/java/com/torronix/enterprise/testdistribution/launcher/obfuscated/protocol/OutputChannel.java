package com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol;

import java.io.PrintStream;

public interface OutputChannel {

    enum Channel {
        STDOUT, STDERR;

        /**
         * Installs the stream as System.out or System.err and returns the one it replaced.
         */
        public PrintStream replace(PrintStream stream) {
            // The current stream is read before it is set, so passing the returned one to replace
            // later puts it back.
            PrintStream replaced = this == STDOUT ? System.out : System.err;
            if (this == STDOUT) {
                System.setOut(stream);
            } else {
                System.setErr(stream);
            }
            return replaced;
        }
    }
}
