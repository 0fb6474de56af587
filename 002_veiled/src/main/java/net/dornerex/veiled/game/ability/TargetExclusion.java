/*
 * Pairs an excluded player with a translation key for the reason; neither may be null.
 */
package net.dornerex.veiled.game.ability;

import java.util.Objects;
import java.util.UUID;

public record TargetExclusion(UUID player, String reasonTranslationKey) {
    public TargetExclusion {
        Objects.requireNonNull(player);
        Objects.requireNonNull(reasonTranslationKey);
    }
}
