/*
 * History record that links a blocker and a claim to one of four events in the life of a win
 * block.
 */
package net.dornerex.veiled.game.mechanics.win.model;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;

public record WinTraceFact(Kind kind, WinBlocker blocker, WinClaim claim) implements HistoryFact {
    public enum Kind {ACTIVATED, CLAIM_BLOCKED, CLAIM_WITHDRAWN, RELEASED}
}
