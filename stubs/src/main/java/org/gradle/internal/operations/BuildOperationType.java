// Stands in for Gradle, the host: only what this project uses.
package org.gradle.internal.operations;

/**
 * The type of a build operation, with the classes of its details and its result.
 */
public interface BuildOperationType<D, R> {
}
