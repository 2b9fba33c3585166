package com.torronix.enterprise.testdistribution.launcher.obfuscated.output;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

/**
 * A print stream that hands every text written to it on to a listener as it is written, text
 * printed without a line end included.
 */
public final class TextPrintStream extends PrintStream {

    public TextPrintStream(TextListener listener) {
        // The stream encodes with the default charset, so the bytes are decoded with the same one.
        super(new TextOutputStream(listener), true);
    }

    private static final class TextOutputStream extends OutputStream {

        private final TextListener listener;

        private TextOutputStream(TextListener listener) {
            this.listener = listener;
        }

        @Override
        public void write(int b) {
            // One byte is one call to the listener.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            // Every write reaches the listener at once as a string of exactly these bytes; nothing
            // is held back to wait for a line end.
            listener.onText(new String(bytes, offset, length, Charset.defaultCharset()));
        }
    }
}
