/*
 * Checks AsyncMessageWriter with a real MessageWriter on a stream that records its text and fails
 * on one message. It shows that close returns only after every queued message was written, and
 * that one failed write is reported to the error handler without stopping later messages.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.OutboundMessage;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.transport.stream.MessageWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AsyncMessageWriterTest {

    private static OutboundMessage message(String text) {
        return new OutboundMessage() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    @Test
    void writesEveryQueuedMessageBeforeCloseReturnsAndReportsAFailedWrite() {
        StringBuilder written = new StringBuilder();
        // Single-byte writes throw, so the test also proves that MessageWriter writes each line
        // with one array write.
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                String text = new String(bytes, offset, length, StandardCharsets.UTF_8);
                // The "refused" line fails, so its text is never recorded.
                if (text.startsWith("refused")) {
                    throw new IOException("write refused");
                }
                written.append(text);
            }
        };
        // Synchronized because the handler may be called on another thread than the test's.
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        AsyncMessageWriter writer = new AsyncMessageWriter(new MessageWriter<>(out), (message, e) -> errors.add(message + ": " + e.getMessage()));

        // Holds a line break and a backslash, to check the escaping of the written line.
        writer.enqueue(message("first\nline \\"));
        writer.enqueue(message("refused"));
        for (int i = 0; i < 100; i++) {
            writer.enqueue(message("message " + i));
        }
        writer.close();

        // The handler received "Failed to send message refused" and the IOException whose message
        // is "write refused".
        assertEquals(Collections.singletonList("Failed to send message refused: write refused"), errors);
        String[] lines = written.toString().split("\n");
        // 101 lines: "first" plus the 100 numbered messages; the refused one is missing, and the
        // escaped break kept "first" on one line.
        assertEquals(101, lines.length);
        assertEquals("first\\nline \\\\", lines[0]);
        assertEquals("message 99", lines[100]);
    }
}
