/*
 * Snapshot of tally progress: the effective vote per player, the yes, living and required counts
 * and whether the tally qualified. The map is copied, so null keys or values are rejected.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.Map;
import java.util.UUID;

public record VoteProgress(Map<UUID, EffectiveVoteState> effectiveVotes, int yesCount, int livingCount, int requiredCount, boolean qualified) {
    public VoteProgress {
        effectiveVotes = Map.copyOf(effectiveVotes);
    }

    public static VoteProgress empty() {
        return new VoteProgress(Map.of(), 0, 0, 0, false);
    }

    /**
     * A player missing from the map counts as not yes.
     */
    public boolean effectiveYes(UUID player) {
        return effectiveVotes.get(player) == EffectiveVoteState.YES;
    }
}
