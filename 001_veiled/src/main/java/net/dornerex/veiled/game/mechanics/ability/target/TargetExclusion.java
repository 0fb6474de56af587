/*
 * A player barred from selection, plus the translation key of the reason; neither may be null.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.Objects;
import java.util.UUID;

public record TargetExclusion(UUID player, String reasonTranslationKey) {
    public TargetExclusion {
        Objects.requireNonNull(player);
        Objects.requireNonNull(reasonTranslationKey);
    }
}
