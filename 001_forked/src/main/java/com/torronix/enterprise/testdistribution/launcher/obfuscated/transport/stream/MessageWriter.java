package com.torronix.enterprise.testdistribution.launcher.obfuscated.transport.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes each message as one line of text that names its kind and its fields. Backslashes and
 * line breaks inside are escaped, so one message stays one line. Write errors are thrown.
 */
public class MessageWriter<T> {

    private final OutputStream out;

    public MessageWriter(OutputStream out) {
        this.out = out;
    }

    public void write(T message) throws IOException {
        // Backslashes are escaped first; otherwise the backslash added for a line break would be
        // doubled again. A line break becomes the two characters backslash and n.
        String line = String.valueOf(message).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
        // Always UTF-8, whatever the default charset, and one write per message; nothing is
        // flushed here.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public void flush() throws IOException {
        out.flush();
    }
}
