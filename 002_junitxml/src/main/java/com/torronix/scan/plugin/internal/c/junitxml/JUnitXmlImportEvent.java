/*
 * Immutable value naming the task whose JUnit XML reports are to be imported, the report files and
 * the parser configuration to read them with. The constructor is private, so every instance comes
 * from of. The tests deliver it as the progress of an import operation, with a task identity whose
 * id matches a task they ran before.
 */
package com.torronix.scan.plugin.internal.c.junitxml;

import com.torronix.junit.xml.streaming.parser.JUnitXmlParser;

import java.io.File;
import java.util.List;

import org.gradle.api.internal.project.taskfactory.TaskIdentity;

/**
 * Reported by an operation to import JUnit XML reports for the test task they belong to.
 */
final class JUnitXmlImportEvent {

    private final TaskIdentity<?> referenceTask;
    private final List<File> reports;
    private final JUnitXmlParser.Configuration configuration;

    private JUnitXmlImportEvent(TaskIdentity<?> referenceTask, List<File> reports, JUnitXmlParser.Configuration configuration) {
        this.referenceTask = referenceTask;
        this.reports = reports;
        this.configuration = configuration;
    }

    static JUnitXmlImportEvent of(TaskIdentity<?> referenceTask, List<File> reports, JUnitXmlParser.Configuration configuration) {
        return new JUnitXmlImportEvent(referenceTask, reports, configuration);
    }

    TaskIdentity<?> referenceTask() {
        return referenceTask;
    }

    List<File> reports() {
        return reports;
    }

    JUnitXmlParser.Configuration configuration() {
        return configuration;
    }
}
