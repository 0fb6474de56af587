/*
 * Notice for one recipient player given as a translation key; both components are required.
 */
package net.dornerex.veiled.game.mechanics.action.effect.knowledge;

import java.util.Objects;
import java.util.UUID;

public record PlayerNoticeEffect(UUID recipient, String translationKey) {

    public PlayerNoticeEffect {
        Objects.requireNonNull(recipient);
        Objects.requireNonNull(translationKey);
    }
}
