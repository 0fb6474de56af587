/*
 * Tells apart one player's successive roles by role generation, which must be zero or more.
 */
package net.dornerex.veiled.game.knowledge.information.lunatic;

import java.util.Objects;
import java.util.UUID;

public record LunaticEpisode(UUID playerId, int roleGeneration) {
    public LunaticEpisode { Objects.requireNonNull(playerId); if (roleGeneration < 0) throw new IllegalArgumentException("Negative role generation"); }
}
