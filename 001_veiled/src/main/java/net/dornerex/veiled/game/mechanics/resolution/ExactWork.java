/*
 * Resumable units of work that spend a shared ResolutionWorkBudget and can be advanced over
 * several calls until they report completion. The combinators build larger work from smaller
 * pieces. once runs a supplier a single time. sequence runs one work per input in order. then
 * builds a follow-up from a completed value, and map is then wrapped around once. A caller repeats
 * advance until it returns true and only then reads completedValue, because the anonymous
 * implementations here throw IllegalStateException when read earlier.
 */
package net.dornerex.veiled.game.mechanics.resolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/** Work that can spend explicit synchronous and tick budgets before completing. */
public interface ExactWork<T> {
    /** Returns true when complete. False means a budget expired without failing the work. */
    boolean advance(ResolutionWorkBudget budget);

    T completedValue();
    default void cancel() {
    }

    static <T> ExactWork<T> completed(T value) {
        return once(() -> value);
    }

    /**
     * Runs one work per input strictly in order and collects their non-null results. Each work is
     * begun from begin only after the previous one has completed. A null result is dropped, so
     * three inputs can yield a list of two, and an empty input list completes at once with an
     * empty list.
     */
    static <T, V> ExactWork<List<V>> sequence(List<T> inputs,
                                              Function<T, ExactWork<V>> begin) {
        return new ExactWork<>() {
            private final List<V> values = new ArrayList<>();
            private int index;
            // The work for the input at index is kept across advance calls, so a paused item
            // resumes rather than being begun a second time.
            private ExactWork<V> current;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                while (index < inputs.size()) {
                    if (current == null) {
                        current = begin.apply(inputs.get(index));
                    }
                    // When the budget runs out mid-item this returns false with index unchanged,
                    // so the next advance continues the same item.
                    if (!current.advance(budget)) {
                        return false;
                    }
                    V value = current.completedValue();
                    if (value != null) {
                        values.add(value);
                    }
                    current = null;
                    index++;
                }
                return true;
            }

            @Override
            public List<V> completedValue() {
                if (index != inputs.size()) {
                    throw new IllegalStateException("Work batch is incomplete");
                }
                // List.copyOf rejects null elements; none reach it because null results are
                // skipped when collected.
                return List.copyOf(values);
            }

            @Override
            public void cancel() {
                if (current != null) {
                    current.cancel();
                }
            }
        };
    }

    /**
     * Runs the supplier on the first advance only and never spends from the budget, so it
     * completes even with a zero budget.
     */
    static <T> ExactWork<T> once(Supplier<T> operation) {
        return new ExactWork<>() {
            private boolean complete;
            private T value;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                if (!complete) {
                    value = operation.get();
                    complete = true;
                }
                return true;
            }

            @Override
            public T completedValue() {
                if (!complete) {
                    throw new IllegalStateException("Work is incomplete");
                }
                return value;
            }
        };
    }

    /**
     * The first stage must complete before next is applied to its value. The second stage is then
     * advanced in that same call with the same budget.
     */
    default <R> ExactWork<R> then(Function<T, ExactWork<R>> next) {
        return new ExactWork<>() {
            private ExactWork<R> continuation;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                if (continuation == null) {
                    if (!ExactWork.this.advance(budget)) {
                        return false;
                    }
                    continuation = Objects.requireNonNull(next.apply(ExactWork.this.completedValue()));
                }
                return continuation.advance(budget);
            }

            @Override
            public R completedValue() {
                if (continuation == null) {
                    throw new IllegalStateException("Work is incomplete");
                }
                return continuation.completedValue();
            }

            @Override
            public void cancel() {
                if (continuation == null) {
                    ExactWork.this.cancel();
                } else {
                    continuation.cancel();
                }
            }
        };
    }

    default <R> ExactWork<R> map(Function<T, R> next) {
        return then(value -> once(() -> next.apply(value)));
    }

    /**
     * Uses a budget of Long.MAX_VALUE operations with the always-true charge check, so it throws
     * only if the work still reports incomplete under that allowance.
     */
    default T finish() {
        if (!advance(new ResolutionWorkBudget(Long.MAX_VALUE))) {
            throw new IllegalStateException("Exact work exhausted its synchronous allowance");
        }
        return completedValue();
    }
}
