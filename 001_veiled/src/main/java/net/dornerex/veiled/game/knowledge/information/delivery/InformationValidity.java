/*
 * Sealed condition checked at generation and at delivery. Always always passes; SameLivingLife
 * requires a non-null life boundary, which InformationService tests against that boundary's
 * player.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.Objects;

import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;

public sealed interface InformationValidity permits InformationValidity.Always, InformationValidity.SameLivingLife {
    record Always() implements InformationValidity {}

    record SameLivingLife(LifeBoundary boundary) implements InformationValidity {
        public SameLivingLife {
            Objects.requireNonNull(boundary, "boundary");
        }
    }
}
