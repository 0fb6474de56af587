package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.function.Consumer;

import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;

/**
 * A work-bounded iterator over the ledger's facts up to the latest fact id
 * known at construction.
 *
 * <p>Every fact visit spends one unit of the supplied work budget.</p>
 */
public final class HistoryPrefix {
    private final MatchLedger ledger;
    private final long throughFact;
    /**
     * Fact ids are visited from 1 upward with no gaps.
     */
    private long nextFact = 1L;

    public HistoryPrefix(MatchLedger ledger) {
        this.ledger = ledger;
        // The latest id is read only once, so facts recorded after construction are never visited
        // by this instance.
        throughFact = ledger.latestFactId();
    }

    public long throughFact() {
        return throughFact;
    }

    /**
     * Visits at most the budget's remaining facts. A false result means the
     * budget ran out before the whole prefix was visited; a later call
     * continues where this one stopped.
     */
    public boolean visit(ResolutionWorkBudget budget, Consumer<RecordedFact<?>> visitor) {
        while (nextFact <= throughFact) {
            // The budget is checked before each fact, so a false return leaves nextFact on the
            // first unvisited fact.
            if (!budget.trySpend()) {
                return false;
            }
            // The id advances before the visitor runs, so a visitor that throws does not get the
            // same fact again on the next call. A missing fact in the range throws
            // NoSuchElementException.
            visitor.accept(ledger.fact(nextFact++).orElseThrow());
        }
        return true;
    }
}
