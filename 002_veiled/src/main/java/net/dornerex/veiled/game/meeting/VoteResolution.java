/*
 * Pairs base and effective per-player votes with the yes count and the required count.
 */
package net.dornerex.veiled.game.meeting;

import java.util.Map;
import java.util.UUID;

public record VoteResolution(
    Map<UUID, Boolean> baseVotes,
    Map<UUID, Boolean> effectiveVotes,
    int yesCount,
    int requiredCount
) {
}
