/*
 * Progress counts shown on the voting screen. The map is copied unmodifiably in the constructor,
 * and Map.copyOf rejects null keys and values.
 */
package net.dornerex.veiled.game.meeting;

import java.util.Map;
import java.util.UUID;

/**
 * Public voting-screen progress. Contains no hidden modifier identity or source.
 */
public record VoteProgress(
    Map<UUID, EffectiveVoteState> effectiveVotes,
    int yesCount,
    int livingCount,
    int requiredCount,
    boolean qualified
) {
    public VoteProgress {
        effectiveVotes = Map.copyOf(effectiveVotes);
    }

    public static VoteProgress empty() {
        return new VoteProgress(Map.of(), 0, 0, 0, false);
    }

    /**
     * A player absent from the map reads as not yes.
     */
    public boolean effectiveYes(UUID player) {
        return effectiveVotes.get(player) == EffectiveVoteState.YES;
    }
}
