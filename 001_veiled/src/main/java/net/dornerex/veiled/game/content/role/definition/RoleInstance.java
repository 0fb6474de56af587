package net.dornerex.veiled.game.content.role.definition;

import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;

/**
 * Tracks a player's role as starting, current and apparent definitions, plus an optional
 * functional override and per-instance memory.
 */
public final class RoleInstance {
    private final RoleDefinition startingDefinition;
    private RoleDefinition currentDefinition;
    private RoleDefinition apparentDefinition;
    /** Optional override of the current definition's behavior. */
    private RoleDefinition functionalDefinition;
    /**
     * Memory belongs to the instance, so it survives every definition change.
     */
    private final RuntimeMemory memory = new RuntimeMemory();

    /**
     * All three start as the same definition, with no functional override.
     */
    public RoleInstance(RoleDefinition definition) {
        startingDefinition = definition;
        currentDefinition = definition;
        apparentDefinition = definition;
    }
    /** Current behavioral definition; changing it leaves apparentDefinition untouched. */
    public RoleDefinition definition() { return currentDefinition; }

    public RoleInstance(RoleDefinition starting, RoleDefinition current, RoleDefinition apparent) {
        startingDefinition = starting; currentDefinition = current; apparentDefinition = apparent;
    }

    public RoleDefinition startingDefinition() { return startingDefinition; }
    /** Public identity; starts equal to the current definition. */
    public RoleDefinition apparentDefinition() { return apparentDefinition; }

    /** Falls back to the current definition when no functional definition is set. */
    public RoleDefinition functionalDefinition() {
        return functionalDefinition != null ? functionalDefinition : currentDefinition;
    }

    /**
     * Passing null clears the override, so functionalDefinition() falls back to the current
     * definition.
     */
    public void setFunctionalDefinition(RoleDefinition definition) { functionalDefinition = definition; }

    /**
     * An override set earlier still wins in functionalDefinition() after this call.
     */
    public void setCurrentDefinition(RoleDefinition role) { currentDefinition = role; }
    public void setApparentDefinition(RoleDefinition role) { apparentDefinition = role; }

    public RuntimeMemory memory() { return memory; }
}
