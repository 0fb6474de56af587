package net.dornerex.veiled.game.content.role.roster.search;

/** Thrown when an exact roster search exceeds its work budget. */
public final class RosterSearchBudgetExceededException extends IllegalStateException {
    /**
     * Extends IllegalStateException, so existing handlers for that type also catch it.
     */
    public RosterSearchBudgetExceededException() {
        super("Roster exact search exceeded its work budget.");
    }
}
