/*
 * Pairs a recipient player with a notice translation key; the constructor rejects null for either.
 */
package net.dornerex.veiled.game.action;

import java.util.Objects;
import java.util.UUID;

public record PlayerNoticeEffect(UUID recipient, String translationKey) {
    public PlayerNoticeEffect {
        Objects.requireNonNull(recipient);
        Objects.requireNonNull(translationKey);
    }
}
