package com.torronix.junit.xml.streaming.parser;

import com.torronix.scan.plugin.internal.events.time.Timestamp;

/**
 * Receives the tests of JUnit XML reports as they are read.
 */
public interface TestXmlListener {

    /**
     * A null parentId marks a top-level test. The imported suites arrive that way.
     */
    void onTestStarted(Timestamp timestamp, long id, Long parentId, String name, String className, boolean composite);

    void onTestOutput(Timestamp timestamp, long id, String output, boolean stdErr);

    void onTestFinished(Timestamp timestamp, long id, boolean failed, boolean skipped, Long problemId);

}
