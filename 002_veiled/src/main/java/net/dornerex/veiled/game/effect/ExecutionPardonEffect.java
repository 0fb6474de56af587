/*
 * A pardon target, its source and the last round the pardon covers.
 */
package net.dornerex.veiled.game.effect;

import java.util.UUID;

public record ExecutionPardonEffect(
        CommittedEffectSource source,
        UUID target,
        int expiresAfterRound
) {
}
