/*
 * Records which actor, ability instance and ability id produced an effect. Construction throws
 * NullPointerException on any null field and IllegalArgumentException on a blank ability id.
 */
package net.dornerex.veiled.game.action;

import java.util.Objects;
import java.util.UUID;

public record EffectProvenance(UUID actor, UUID abilityInstanceId, String abilityId) {
    public EffectProvenance {
        Objects.requireNonNull(actor);
        Objects.requireNonNull(abilityInstanceId);
        Objects.requireNonNull(abilityId);
        if (abilityId.isBlank()) {
            throw new IllegalArgumentException("Effect provenance requires an ability ID");
        }
    }
}
