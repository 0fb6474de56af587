package net.dornerex.veiled.game.history.meeting;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;

/**
 * One modifier's step for one voter, from input state to output state.
 */
public record VoteModificationRecord(
        int round,
        long nominationId,
        UUID voter,
        String modifierId,
        EffectiveVoteState input,
        EffectiveVoteState output
) implements HistoryFact {
}
