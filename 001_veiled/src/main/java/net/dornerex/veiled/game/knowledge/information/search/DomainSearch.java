/*
 * Runs an incremental predicate over an iterator of candidates, in steps limited by a
 * ResolutionWorkBudget. Both entry points build the same private Filter: any stops at the first
 * match and reduces the list to a boolean, while filter visits every candidate and keeps each
 * match's projected value in iteration order. A caller repeats advance until it returns true, then
 * reads completedValue; cancel ends the search for good.
 */
package net.dornerex.veiled.game.knowledge.information.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;

public final class DomainSearch {
    private DomainSearch() {
    }

    /**
     * An empty iterator gives false; the identity projection is there only so that the match list
     * is non-empty exactly when some candidate passed.
     */
    public static <T> ExactWork<Boolean> any(
            Iterator<T> candidates,
            Function<T, ExactWork<Boolean>> predicate) {
        return new Filter<>(candidates, predicate, candidate -> candidate, true).map(matches -> !matches.isEmpty());
    }

    public static <T, R> ExactWork<List<R>> filter(
            Iterator<T> candidates,
            Function<T, ExactWork<Boolean>> predicate,
            Function<T, R> projection) {
        return new Filter<>(candidates, predicate, projection, false);
    }

    private static final class Filter<T, R> implements ExactWork<List<R>> {
        private final Iterator<T> candidates;
        private final Function<T, ExactWork<Boolean>> predicate;
        private final Function<T, R> projection;
        private final boolean stopAtFirst;
        private final List<R> matches = new ArrayList<>();
        /**
         * current and predicateWork hold the candidate whose predicate is still running, so a
         * later advance resumes it instead of drawing a new candidate.
         */
        private T current;
        private ExactWork<Boolean> predicateWork;
        private List<R> result;
        private boolean cancelled;

        private Filter(
                Iterator<T> candidates,
                Function<T, ExactWork<Boolean>> predicate,
                Function<T, R> projection,
                boolean stopAtFirst) {
            this.candidates = Objects.requireNonNull(candidates);
            this.predicate = Objects.requireNonNull(predicate);
            this.projection = Objects.requireNonNull(projection);
            this.stopAtFirst = stopAtFirst;
        }

        @Override
        public boolean advance(ResolutionWorkBudget budget) {
            if (cancelled) {
                throw new IllegalStateException("Cancelled domain search");
            }
            while (result == null) {
                if (predicateWork == null) {
                    if (!candidates.hasNext()) {
                        break;
                    }
                    // One budget unit is spent before each candidate is drawn, so running out here
                    // leaves the iterator untouched and no candidate is skipped.
                    if (!budget.trySpend()) {
                        return false;
                    }
                    current = candidates.next();
                    predicateWork = Objects.requireNonNull(predicate.apply(current));
                }
                // The predicate draws on the same budget; if it stops short, both fields stay set
                // and the next call continues with this same candidate.
                if (!predicateWork.advance(budget)) {
                    return false;
                }
                if (predicateWork.completedValue()) {
                    matches.add(Objects.requireNonNull(projection.apply(current)));
                }
                current = null;
                predicateWork = null;
                if (stopAtFirst && !matches.isEmpty()) {
                    break;
                }
            }
            // Once result is set, later advance calls skip the loop and return true at once.
            if (result == null) {
                result = List.copyOf(matches);
            }
            return true;
        }

        @Override
        public List<R> completedValue() {
            if (result == null || cancelled) {
                throw new IllegalStateException("Domain search is incomplete");
            }
            return result;
        }

        /**
         * After cancel, advance and completedValue both throw, and a predicate still in progress
         * is cancelled as well.
         */
        @Override
        public void cancel() {
            cancelled = true;
            if (predicateWork != null) {
                predicateWork.cancel();
            }
            predicateWork = null;
            current = null;
            matches.clear();
            result = null;
        }
    }
}
