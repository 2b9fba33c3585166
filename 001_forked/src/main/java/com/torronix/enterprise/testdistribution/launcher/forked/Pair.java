/*
 * Immutable holder for two values; mapLeft builds a new pair whose left value is transformed and
 * whose right value is carried over.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import java.util.function.Function;

final class Pair<L, R> {
    private final L left;
    private final R right;

    Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    L left() {
        return left;
    }

    R right() {
        return right;
    }

    <N> Pair<N, R> mapLeft(Function<L, N> function) {
        return new Pair<>(function.apply(left), right);
    }
}
