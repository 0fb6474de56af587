/*
 * History fact and vote modifier that names a first-yes rule for one affected voter, with its
 * source, ability, round and priority; modify returns the input unchanged.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record FirstYesVoteRule(UUID source, UUID affectedVoter, String id, String abilityId, int meetingRound, int priority) implements VoteModifierSnapshot, HistoryFact {
    @Override
    public EffectiveVoteState modify(EffectiveVoteState input, VoteEvaluationContext context) {
        return input;
    }
}
