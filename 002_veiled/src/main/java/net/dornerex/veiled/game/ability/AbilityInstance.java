/*
 * Tracks a live copy of an ability definition: a fixed instance id and role generation, a use
 * counter seeded from maximumUses, its own RuntimeMemory, and an execution mode that starts as
 * NORMAL and can be switched. The one-argument constructor draws a random id, and the two-argument
 * one uses generation 0.
 */
package net.dornerex.veiled.game.ability;

import java.util.UUID;

import net.dornerex.veiled.game.memory.RuntimeMemory;

public final class AbilityInstance {
    private final UUID instanceId;
    private final AbilityDefinition definition;
    private final int roleGeneration;
    private int usesRemaining;
    private final RuntimeMemory memory = new RuntimeMemory();
    private AbilityExecutionMode executionMode = AbilityExecutionMode.NORMAL;

    public AbilityInstance(AbilityDefinition definition) {
        this(UUID.randomUUID(), definition);
    }

    public AbilityInstance(UUID instanceId, AbilityDefinition definition) {
        this(instanceId, definition, 0);
    }

    public AbilityInstance(UUID instanceId, AbilityDefinition definition, int roleGeneration) {
        this.instanceId = instanceId;
        this.definition = definition;
        this.roleGeneration = roleGeneration;
        this.usesRemaining = definition.maximumUses();
    }

    public UUID instanceId() {
        return instanceId;
    }

    public int roleGeneration() {
        return roleGeneration;
    }

    public AbilityDefinition definition() {
        return definition;
    }

    public boolean hasUses() {
        // A negative count means unlimited uses, which consume never lowers; only exactly zero
        // means exhausted.
        return usesRemaining < 0 || usesRemaining > 0;
    }

    public int usesRemaining() {
        return usesRemaining;
    }

    public RuntimeMemory memory() {
        return memory;
    }

    public AbilityExecutionMode executionMode() {
        return executionMode;
    }

    public void setExecutionMode(AbilityExecutionMode mode) {
        executionMode = mode;
    }

    public void consume() {
        if (usesRemaining > 0) usesRemaining--;
    }

    public void refundOneUse() {
        int maximum = definition.maximumUses();
        // Refunds only limited abilities and never above the maximum: with a maximum of 2 and 0
        // left, one refund gives 1.
        if (maximum > 0 && usesRemaining < maximum) usesRemaining++;
    }

    public void resetUses() {
        usesRemaining = definition.maximumUses();
    }
}
