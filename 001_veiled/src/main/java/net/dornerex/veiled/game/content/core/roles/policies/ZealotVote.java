package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.VoteModifier;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteChangeCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteEvaluationContext;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteModifierSnapshot;
import net.dornerex.veiled.game.participant.player.GamePlayer;

/// Contains Zealot public-voting policy. It owns Zealot's forced-yes vote modifier while at least five players are alive.
public final class ZealotVote {
    private ZealotVote() {
    }

    /// Returns the Zealot vote modifier that makes the voter's effective vote YES while at least five players are alive.
    public static VoteModifier zealotVote() {
        // Living players are counted each time the modifier runs against the lock's session. With
        // four or fewer alive, the identity snapshot leaves the vote as it was.
        return lock -> lock.session().players().stream().filter(GamePlayer::alive).count() >= 5
                ? new ZealotVoteSnapshot(lock.voter().id(), lock.voter().role().functionalDefinition().id())
                : VoteModifierSnapshot.identity();
    }

    private record ZealotVoteSnapshot(UUID owner, String role) implements VoteModifierSnapshot {
        @Override
        public EffectiveVoteState modify(EffectiveVoteState input, VoteEvaluationContext context) {
            // The incoming state is ignored, so any vote reaching this snapshot becomes YES.
            return EffectiveVoteState.YES;
        }

        @Override
        public VoteChangeCause explainChange(
                EffectiveVoteState before,
                EffectiveVoteState after,
                VoteEvaluationContext context
        ) {
            // The cause names the Zealot's id and the functional role id captured when the
            // snapshot was made. The last field is left null.
            return new VoteChangeCause("forced_yes", owner, role, null);
        }
    }
}
