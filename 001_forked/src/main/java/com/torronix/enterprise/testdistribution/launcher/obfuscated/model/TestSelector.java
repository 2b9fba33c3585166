/*
 * Names what to run in one of three forms. Each form is created only through its static create
 * method, since the constructors are private.
 */
package com.torronix.enterprise.testdistribution.launcher.obfuscated.model;

/**
 * What to run: a test by its unique id, a class, or a method.
 */
public interface TestSelector {

    /**
     * From "id:UNIQUE_ID": one node of the test plan by its unique id.
     */
    final class TestIdSelector implements TestSelector {

        private final TestId testId;

        private TestIdSelector(TestId testId) {
            this.testId = testId;
        }

        public static TestIdSelector create(TestId testId) {
            return new TestIdSelector(testId);
        }

        public TestId getTestId() {
            return testId;
        }
    }

    /**
     * From "class:NAME": a test class by its name.
     */
    final class ClassSelector implements TestSelector {

        private final String className;

        private ClassSelector(String className) {
            this.className = className;
        }

        public static ClassSelector create(String className) {
            return new ClassSelector(className);
        }

        public String getClassName() {
            return className;
        }
    }

    /**
     * From "method:CLASS#METHOD[(TYPES)]": one method of a class, with an optional parameter list
     * to tell overloads apart.
     */
    final class MethodSelector implements TestSelector {

        private final String className;
        private final String methodName;
        /**
         * Without parentheses on the command line this is empty, the same as a method with no
         * parameters.
         */
        private final String methodParameterTypes;

        private MethodSelector(String className, String methodName, String methodParameterTypes) {
            this.className = className;
            this.methodName = methodName;
            this.methodParameterTypes = methodParameterTypes;
        }

        /**
         * The parameter types are comma-separated type names, empty for a method without parameters.
         */
        public static MethodSelector create(String className, String methodName, String methodParameterTypes) {
            return new MethodSelector(className, methodName, methodParameterTypes);
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getMethodParameterTypes() {
            return methodParameterTypes;
        }
    }
}
