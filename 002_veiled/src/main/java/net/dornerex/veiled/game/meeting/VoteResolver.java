/*
 * Computes the current tally of a vote from the votes locked so far: each voter's base yes or no
 * passes through that vote's modifier snapshots in order, a devoured voter is then forced to NO,
 * and the YES results are counted against the majority threshold from VoteThresholds.
 */
package net.dornerex.veiled.game.meeting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;

public final class VoteResolver {
    public VoteProgress resolveProgress(GameSession session, VoteSession vote) {
        var locked = vote.lockedVotes();
        var context = new VoteEvaluationContext(session, vote.nominee(), locked);
        Map<UUID, EffectiveVoteState> effective = new LinkedHashMap<>();
        for (var lockedVote : locked.values()) {
            var state = lockedVote.baseYes() ? EffectiveVoteState.YES : EffectiveVoteState.NO;
            for (var modifier : lockedVote.modifierSnapshots()) state = modifier.modify(state, context);
            // Applied after the modifiers, so a devoured voter counts as NO whatever any modifier
            // returned.
            if (session.participation().devoured(session.player(lockedVote.voter()))) state = EffectiveVoteState.NO;
            effective.put(lockedVote.voter(), state);
        }
        int yes = (int) effective.values().stream().filter(v -> v == EffectiveVoteState.YES).count();
        int players = VoteThresholds.livingPlayers(session);
        int required = VoteThresholds.requiredYes(players);
        // The vote passes once yes reaches required; for example, 5 counted players need 3.
        return new VoteProgress(effective, yes, players, required, yes >= required);
    }
}
