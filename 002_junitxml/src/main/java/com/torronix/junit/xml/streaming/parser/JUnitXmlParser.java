/*
 * Streams JUnit XML reports with StAX and turns them into listener callbacks. Each testsuite and
 * testcase gets a start with its parent id and a finish with failed and skipped flags and a
 * problem id. system-out and system-err text becomes an output callback when enabled. One Reader
 * serves all reports of a call, so ids and the running clock carry over from file to file. A stack
 * of open nodes supplies each parent and the node to close at an end tag, and failure, error,
 * skipped and output children apply to the node on top.
 */
package com.torronix.junit.xml.streaming.parser;

import com.torronix.scan.plugin.internal.events.time.Timestamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads JUnit XML reports as a stream. Each report holds a testsuite, or a testsuites element of
 * them. A suite is a composite test without parent, each testcase a test under its suite.
 */
public final class JUnitXmlParser {

    /**
     * Shared by every call; each report gets its own stream reader from it.
     */
    private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();

    public static final class Configuration {

        private final boolean importOutput;

        private Configuration(boolean importOutput) {
            this.importOutput = importOutput;
        }

        /**
         * Whether system-out and system-err are imported as the output of their test or suite.
         */
        public static Configuration of(boolean importOutput) {
            return new Configuration(importOutput);
        }
    }

    /**
     * The first suite starts at the base timestamp, each test case where the one before it ended,
     * lasting its time in seconds; a suite ends with its last case, and the next suite starts
     * there. Ids are unique within one call. A missing or malformed report throws.
     */
    public static void parse(List<File> reports, Configuration configuration, Timestamp base, TestXmlListener listener, Function<Throwable, Long> problemStore) throws IOException, XMLStreamException {
        // Created once so ids and time continue across reports instead of restarting per file.
        Reader reader = new Reader(configuration, base, listener, problemStore);
        for (File report : reports) {
            // The file stream is closed by the try; the XML reader is closed on its own, since
            // closing a StAX reader does not close its input.
            try (InputStream in = new FileInputStream(report)) {
                XMLStreamReader xml = XML_INPUT_FACTORY.createXMLStreamReader(in);
                try {
                    reader.read(xml);
                } finally {
                    xml.close();
                }
            }
        }
    }

    private static final class Reader {

        private final Configuration configuration;
        private final TestXmlListener listener;
        private final Function<Throwable, Long> problemStore;
        /**
         * Innermost open suite or case on top; its id is the parent of anything started inside it.
         */
        private final Deque<Node> openNodes = new ArrayDeque<>();
        /**
         * Running clock: it advances only when a node ends, by that node's duration.
         */
        private Timestamp time;
        /**
         * Starts at 0 and increases in document order across all reports.
         */
        private long nextId;

        private Reader(Configuration configuration, Timestamp base, TestXmlListener listener, Function<Throwable, Long> problemStore) {
            this.configuration = configuration;
            this.time = base;
            this.listener = listener;
            this.problemStore = problemStore;
        }

        private void read(XMLStreamReader xml) throws XMLStreamException {
            while (xml.hasNext()) {
                int event = xml.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    started(xml);
                } else if (event == XMLStreamConstants.END_ELEMENT && isNode(xml.getLocalName())) {
                    Node node = openNodes.pop();
                    // A suite's duration is 0, so it ends where its last case ended. Worked
                    // example with base t and cases of 1.5 s and 0.25 s: the first case runs t to
                    // t+1500 ms, the second runs t+1500 to t+1750, and the suite ends at t+1750.
                    time = time.plusMillis(node.durationMillis);
                    listener.onTestFinished(time, node.id, node.failed, node.skipped, node.problemId);
                }
            }
        }

        private static boolean isNode(String element) {
            return element.equals("testsuite") || element.equals("testcase");
        }

        private void started(XMLStreamReader xml) throws XMLStreamException {
            String element = xml.getLocalName();
            Node current = openNodes.peek();
            if (isNode(element)) {
                boolean suite = element.equals("testsuite");
                Node node = new Node(nextId++, suite ? 0 : millis(xml.getAttributeValue(null, "time")));
                // Top-level nodes get a null parent; a testsuites wrapper is not a node, so the
                // suites under it are roots. Only cases pass their classname.
                listener.onTestStarted(time, node.id, current == null ? null : current.id, xml.getAttributeValue(null, "name"),
                    suite ? null : xml.getAttributeValue(null, "classname"), suite);
                // Pushed after the callback, so the node does not count as its own parent.
                openNodes.push(node);
            } else if (current != null && (element.equals("failure") || element.equals("error"))) {
                current.failed = true;
                // getElementText reads the text up to the matching end tag and throws if the
                // element contains child elements.
                current.problemId = problemStore.apply(new ReportedFailure(xml.getAttributeValue(null, "type"), xml.getAttributeValue(null, "message"), xml.getElementText()));
            } else if (current != null && element.equals("skipped")) {
                current.skipped = true;
            } else if (current != null && (element.equals("system-out") || element.equals("system-err"))) {
                // Read even when output is not imported, so the reader still moves past the
                // element.
                String output = xml.getElementText();
                if (configuration.importOutput) {
                    // Stamped with the current clock: for a case this is its start, and for a
                    // suite's output after its cases it is the end of the last case.
                    listener.onTestOutput(time, current.id, output, element.equals("system-err"));
                }
            }
        }

        private static long millis(String seconds) {
            // Seconds to rounded milliseconds: "0.0015" gives 1.5 and then 2. A missing or empty
            // value gives 0, and a value Double.parseDouble cannot read throws
            // NumberFormatException.
            return seconds == null || seconds.isEmpty() ? 0 : Math.round(Double.parseDouble(seconds) * 1000);
        }
    }

    private static final class Node {

        private final long id;
        private final long durationMillis;
        private boolean failed;
        private boolean skipped;
        /**
         * Null unless a failure or error was recorded.
         */
        private Long problemId;

        private Node(long id, long durationMillis) {
            this.id = id;
            this.durationMillis = durationMillis;
        }
    }

    /**
     * A failure or error of a report: its type, message and text.
     */
    static final class ReportedFailure extends Exception {

        final String type;
        final String text;

        ReportedFailure(String type, String message, String text) {
            // No cause, suppression disabled and stack trace not writable, so constructing it
            // captures no stack trace.
            super(message, null, false, false);
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            // A missing type attribute prints as "null".
            return type + ": " + getMessage();
        }
    }
}
