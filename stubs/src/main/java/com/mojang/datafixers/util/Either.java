// Stand-in for DataFixerUpper's Either (no registry serves it); written from this mod's callers.
package com.mojang.datafixers.util;

import java.util.Optional;

/** One of two values: a left or a right. */
public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>() {
            @Override public Optional<L> left() { return Optional.of(value); }
            @Override public Optional<R> right() { return Optional.empty(); }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            @Override public Optional<L> left() { return Optional.empty(); }
            @Override public Optional<R> right() { return Optional.of(value); }
        };
    }
}
