/*
 * Carries one of three things an ability resolution commits: a ready history fact, an ability
 * borrow or a board veto. EffectResolver writes each one to the ledger and applies borrows and
 * vetoes to selected-role state.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.action.effect.meeting.BoardVetoEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.BorrowAbilityEffect;

sealed interface CommitmentEmission permits CommitmentEmission.Fact, CommitmentEmission.Borrow, CommitmentEmission.Veto {
    record Fact(HistoryFact value) implements CommitmentEmission {}

    record Borrow(BorrowAbilityEffect effect) implements CommitmentEmission {}

    record Veto(BoardVetoEffect effect) implements CommitmentEmission {}
}
