/*
 * Turns a vote-lock context into a modifier snapshot, taken for each active role binding when a
 * vote locks.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteLockContext;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteModifierSnapshot;

@FunctionalInterface
public interface VoteModifier {
    VoteModifierSnapshot snapshot(VoteLockContext context);
}
