package net.dornerex.veiled.game.mechanics.ability.definition;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;
import net.dornerex.veiled.game.mechanics.ability.policy.AbilityExecutionMode;

/**
 * Mutable usage/runtime state attached to one ability grant.
 *
 * The shared definition is referenced, while use counters, execution mode,
 * nature and memory belong to this instance.
 */
public final class AbilityInstance {
    private final UUID instanceId;
    private final AbilityDefinition def;
    private final int roleGeneration;
    /**
     * Negative means unlimited and zero means exhausted.
     */
    private int usesRemaining;
    private final RuntimeMemory memory = new RuntimeMemory();
    private AbilityExecutionMode executionMode = AbilityExecutionMode.NORMAL;
    private AbilityNature nature = AbilityNature.MECHANICAL;

    /** Whether this grant is mechanical or only apparent. */
    public AbilityNature nature() { return nature; }

    public void setNature(AbilityNature value) {
        nature = Objects.requireNonNull(value);
    }

    /**
     * Creates a copy with the same id, definition, generation, uses, execution
     * mode, nature and memory contents.
     */
    public AbilityInstance lockedCopy() {
        // The copy gets its own RuntimeMemory instance. Its contents are filled through copyFrom.
        AbilityInstance copy = new AbilityInstance(instanceId, def, roleGeneration);
        copy.usesRemaining = usesRemaining;
        copy.executionMode = executionMode;
        copy.nature = nature;
        copy.memory.copyFrom(memory);
        return copy;
    }

    public AbilityInstance(AbilityDefinition def) {
        // Each grant gets a fresh random id.
        this(UUID.randomUUID(), def);
    }

    public AbilityInstance(UUID instanceId, AbilityDefinition def) {
        // Role generation defaults to 0.
        this(instanceId, def, 0);
    }

    public AbilityInstance(UUID instanceId, AbilityDefinition def, int roleGeneration) {
        this.instanceId = instanceId;
        this.def = def;
        this.roleGeneration = roleGeneration;
        // Starts full. For example, maximumUses 2 gives usesRemaining 2, and a negative maximum
        // starts unlimited.
        this.usesRemaining = def.maximumUses();
    }

    public UUID instanceId() { return instanceId; }
    /** Generation of the role that owns this grant. */
    public int roleGeneration() { return roleGeneration; }
    public AbilityDefinition definition() { return def; }

    /** Negative counts mean unlimited uses. */
    public boolean hasUses() {
        // Only zero counts as exhausted.
        return usesRemaining < 0 || usesRemaining > 0;
    }

    public int usesRemaining() { return usesRemaining; }
    /**
     * No bounds check: a negative value makes the grant unlimited.
     */
    public void setUsesRemaining(int n) { usesRemaining = n; }

    /** Ability-owned runtime state. */
    public RuntimeMemory memory() { return memory; }

    /** Execution override for this ability. */
    public AbilityExecutionMode executionMode() { return executionMode; }
    public void setExecutionMode(AbilityExecutionMode value) { executionMode = value; }

    public void consume() {
        // Unlimited and exhausted counts stay unchanged. For example, 2 goes to 1, then 0, then
        // stays 0.
        if (usesRemaining > 0) usesRemaining--;
    }

    /** Restores one use, never above the definition's maximum. */
    public void refundOneUse() {
        int maximum = def.maximumUses();
        // Has no effect when the maximum is 0 or less. For example, maximum 3 and remaining 1
        // gives 2, and at 3 it stays 3.
        if (maximum > 0 && usesRemaining < maximum) usesRemaining++;
    }

    public void resetUses() {
        // A negative maximum restores unlimited use.
        usesRemaining = def.maximumUses();
    }
}
