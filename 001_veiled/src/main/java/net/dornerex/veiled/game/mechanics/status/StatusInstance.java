/*
 * Mutable state of one status applied to a player. It holds the definition, the effect provenance
 * that caused it, the round it was applied and its lifetime rule, plus a round counter that can
 * only count down.
 */
package net.dornerex.veiled.game.mechanics.status;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.action.resolution.EffectProvenance;

public final class StatusInstance {
    private final StatusDefinition definition;
    private final EffectProvenance source;
    private final int appliedRound;
    private final StatusLifetime lifetime;
    /**
     * The only field that changes after construction; decrementRound lowers it.
     */
    private int remainingRounds;

    public StatusInstance(StatusDefinition definition, EffectProvenance source, int appliedRound, int remainingRounds) {
        // The DefinitionDefault lifetime makes the definition's own StatusExpiry decide when this
        // instance goes.
        this(definition, source, appliedRound, remainingRounds, new StatusLifetime.DefinitionDefault());
    }

    public StatusInstance(
            StatusDefinition definition,
            EffectProvenance source,
            int appliedRound,
            int remainingRounds,
            StatusLifetime lifetime
    ) {
        this.definition = Objects.requireNonNull(definition);
        this.source = Objects.requireNonNull(source);
        this.appliedRound = appliedRound;
        this.lifetime = Objects.requireNonNull(lifetime);
        this.remainingRounds = remainingRounds;
    }

    public StatusDefinition definition() {
        return definition;
    }

    public EffectProvenance source() {
        return source;
    }

    public UUID sourceActor() {
        return source.actor();
    }

    public int appliedRound() {
        return appliedRound;
    }

    public StatusLifetime lifetime() {
        return lifetime;
    }

    public int remainingRounds() {
        return remainingRounds;
    }

    /**
     * Stops at zero: starting from 1, one call gives 0 and later calls leave it at 0. A negative
     * start is never changed.
     */
    public void decrementRound() {
        if (remainingRounds > 0) {
            remainingRounds--;
        }
    }
}
