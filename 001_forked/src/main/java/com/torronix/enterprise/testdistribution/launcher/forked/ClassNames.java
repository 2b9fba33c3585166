package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class ClassNames {

    /**
     * The first name part that starts with an uppercase letter, which names the top-level class.
     */
    private static final Pattern TOP_LEVEL_CLASS = Pattern.compile("(^|\\.)\\p{Lu}[^.]*");

    /**
     * Annotations are matched against Class.getName(), so a nested class written in its canonical
     * form (com.acme.Tags.Slow) becomes its binary name (com.acme.Tags$Slow). Top-level names and
     * patterns with '*' stay as they are.
     */
    static Set<String> normalize(Set<String> classNames) {
        // A LinkedHashSet keeps the given order, and two names that become the same binary name
        // are kept once.
        return classNames.stream().map(ClassNames::toBinaryName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String toBinaryName(String className) {
        Matcher topLevelClass = TOP_LEVEL_CLASS.matcher(className);
        // A name with '*' is a pattern, and a name with no part starting with an uppercase letter
        // has no top-level class to split at; both are returned unchanged.
        if (className.contains("*") || !topLevelClass.find()) {
            return className;
        }
        // For com.acme.Tags.Slow the match ends after Tags at index 13, so the rest ".Slow"
        // becomes "$Slow": com.acme.Tags$Slow.
        return className.substring(0, topLevelClass.end()) + className.substring(topLevelClass.end()).replace('.', '$');
    }
}
