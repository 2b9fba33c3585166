package com.torronix.enterprise.version.buildagent;

import java.util.Arrays;

/**
 * The version of the build tool that runs the plugin, such as 8.10 or 8.10.2. A qualifier after
 * '-' is not compared.
 */
public final class BuildAgentVersion {

    private final int[] numbers;

    private BuildAgentVersion(int[] numbers) {
        this.numbers = numbers;
    }

    /**
     * Only the part before the first '-' is parsed, so "8.10-rc-1" gives [8, 10]. A non-numeric or
     * empty part throws NumberFormatException.
     */
    public static BuildAgentVersion of(String version) {
        return new BuildAgentVersion(Arrays.stream(version.split("-")[0].split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    /**
     * Missing trailing numbers count as 0, so 8.10 is at least 8.10.0.
     */
    public boolean isAtLeast(BuildAgentVersion other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            // The first number that differs decides: 8.9 against 8.10 compares 9 with 10, giving
            // false.
            int difference = numberAt(i) - other.numberAt(i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        // Equal versions count as at least.
        return true;
    }

    private int numberAt(int index) {
        return index < numbers.length ? numbers[index] : 0;
    }
}
