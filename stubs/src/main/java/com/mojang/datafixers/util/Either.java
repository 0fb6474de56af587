// Stand-in for DataFixerUpper's Either (no registry serves it); written from this mod's callers.
package com.mojang.datafixers.util;

import java.util.Optional;

/** One of two values: a left or a right. */
public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();
}
