package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.Objects;
import java.util.UUID;

/// Identifies the actor and ability instance an effect came from.
public record EffectProvenance(UUID actor, UUID abilityInstanceId, String abilityId) {
    /**
     * All three fields are required, and an ability ID that is blank, not just null, is rejected.
     */
    public EffectProvenance {
        Objects.requireNonNull(actor);
        Objects.requireNonNull(abilityInstanceId);
        Objects.requireNonNull(abilityId);
        if (abilityId.isBlank()) throw new IllegalArgumentException("Effect provenance requires an ability ID");
    }
}
