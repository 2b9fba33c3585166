/*
 * Parses the forked VM's command line into test selectors, filter options, expected test ids and a
 * stack-trace flag, then builds and executes a JUnit Platform discovery request from them. Test
 * events pass from a TestEventForwarder, wrapped in a TracingTestExecutionListener, to an
 * OutputRedirectingEventSink, which hands messages to an AsyncMessageWriter. That writer
 * serializes the messages onto the process's original standard output through a MessageWriter.
 * After execution, any failure from the expected-id listener is enqueued, then the sink and the
 * writer are closed, the writer last because the sink enqueues into it.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestFilters;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestId;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.model.TestSelector;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.protocol.OutboundMessage;
import com.torronix.enterprise.testdistribution.launcher.obfuscated.transport.stream.MessageWriter;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;

/**
 * The forked test VM's start: runs the tests that the arguments select and filter, and streams
 * the test events, the test output and the outcome to the original standard output as messages.
 */
final class ForkedTestLauncher {

    /**
     * Printed to standard error when parsing leaves no selector; the value options it lists must
     * match the keys registered in main.
     */
    private static final String USAGE = "usage: ForkedTestLauncher [--include|--exclude|--include-cli PATTERN] [--include-tag|--exclude-tag TAG]"
        + " [--include-engine|--exclude-engine ENGINE] [--expect-id UNIQUE_ID] [--trimmed-stack-traces]"
        + " (class:NAME | method:CLASS#METHOD[(PARAMETER TYPES)] | id:UNIQUE_ID)...";

    public static void main(String[] args) {
        Map<String, Set<String>> options = new LinkedHashMap<>();
        // Each value option gets an empty set up front, so containsKey recognizes it and every
        // later get returns a set, even for an option never given; LinkedHashSet keeps the given
        // order and drops repeats.
        for (String option : new String[]{"--include", "--exclude", "--include-cli", "--include-tag", "--exclude-tag", "--include-engine", "--exclude-engine", "--expect-id"}) {
            options.put(option, new LinkedHashSet<>());
        }
        List<TestSelector> selectors = new ArrayList<>();
        boolean trimmedStackTraces = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--trimmed-stack-traces")) {
                trimmedStackTraces = true;
            } else if (options.containsKey(arg) && i + 1 < args.length) {
                options.get(arg).add(args[++i]);
            } else if (arg.startsWith("class:")) {
                selectors.add(TestSelector.ClassSelector.create(arg.substring("class:".length())));
            } else if (arg.startsWith("method:") && arg.indexOf('#') > 0) {
                selectors.add(methodSelector(arg.substring("method:".length())));
            } else if (arg.startsWith("id:")) {
                selectors.add(TestSelector.TestIdSelector.create(TestId.create(arg.substring("id:".length()))));
            } else {
                // An argument it doesn't know leaves no selector, so the usage is printed.
                selectors.clear();
                break;
            }
        }
        // Also reached with no arguments at all; exit code 1 ends the VM before anything runs.
        if (selectors.isEmpty()) {
            System.err.println(USAGE);
            System.exit(1);
        }

        // All seven parameters are Set<String>, so the order here (include, exclude, include-cli,
        // include-tag, exclude-tag, include-engine, exclude-engine) must match create's; a swap
        // would still compile.
        TestFilters filters = TestFilters.create(options.get("--include"), options.get("--exclude"), options.get("--include-cli"),
            options.get("--include-tag"), options.get("--exclude-tag"), options.get("--include-engine"), options.get("--exclude-engine"));
        ExpectedTestIdsListener expectedTestIdsListener = new ExpectedTestIdsListener(
            options.get("--expect-id").stream().map(TestId::create).collect(Collectors.toCollection(LinkedHashSet::new)));
        LauncherDiscoveryRequestBuilder requestBuilder = LauncherDiscoveryRequestBuilder.request()
            .selectors(selectors.stream().map(DiscoveryFilters::toDiscoverySelector).collect(Collectors.toList()));
        DiscoveryFilters.applyFilters(filters, requestBuilder);

        // Messages go to the original standard output, taken before the sink replaces System.out.
        // A FileOutputStream, unlike a PrintStream, lets write errors reach the error handler.
        MessageWriter<OutboundMessage> writer = new MessageWriter<>(new FileOutputStream(FileDescriptor.out));
        // System.err is read here, before the sink is created, and write failures are reported
        // there.
        AsyncMessageWriter asyncWriter = new AsyncMessageWriter(writer, new ForkedErrorHandler(System.err));
        OutputRedirectingEventSink sink = new OutputRedirectingEventSink(asyncWriter::enqueue);

        // Both listeners see the same run; execute returns only when every selected test has
        // finished.
        LauncherFactory.create().execute(requestBuilder.build(),
            new TracingTestExecutionListener(new TestEventForwarder(sink::handle, trimmedStackTraces, new TestFailureConverter())),
            expectedTestIdsListener);

        // Enqueued after execute returns, so any such failure follows all test events in the
        // stream.
        expectedTestIdsListener.toFailure().ifPresent(asyncWriter::enqueue);
        sink.close();
        asyncWriter.close();
    }

    /**
     * CLASS#METHOD or CLASS#METHOD(PARAMETER TYPES).
     */
    private static TestSelector methodSelector(String classAndMethod) {
        // The class name is everything before the first '#'; e.g. "com.acme.FooTest#check(int,
        // java.lang.String)" gives "com.acme.FooTest" and the method part "check(int,
        // java.lang.String)".
        String className = classAndMethod.substring(0, classAndMethod.indexOf('#'));
        String method = classAndMethod.substring(className.length() + 1);
        // In that example '(' is at index 5, so the name is "check" and the types are "int,
        // java.lang.String"; "check()" gives empty types.
        int parameters = method.indexOf('(');
        // Without '(' or without a closing ')', the whole method part is taken as the name, with
        // no parameter types.
        if (parameters < 0 || !method.endsWith(")")) {
            return TestSelector.MethodSelector.create(className, method, "");
        }
        return TestSelector.MethodSelector.create(className, method.substring(0, parameters), method.substring(parameters + 1, method.length() - 1));
    }
}
