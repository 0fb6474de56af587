/*
 * Tracks one player's role through three definition slots, starting, current and apparent, plus a
 * runtime memory. All three slots begin as the definition passed in. Only the current and apparent
 * slots can be replaced afterwards, so the starting definition always records the role dealt at
 * creation.
 */
package net.dornerex.veiled.game.role;

import net.dornerex.veiled.game.memory.RuntimeMemory;

public final class RoleInstance {
    private final RoleDefinition startingDefinition;
    private RoleDefinition currentDefinition;
    /**
     * Can differ from the current definition; RoleKnowledgeService reads this one when it decides
     * which roles players are showing.
     */
    private RoleDefinition apparentDefinition;
    private final RuntimeMemory memory = new RuntimeMemory();

    public RoleInstance(RoleDefinition definition) {
        startingDefinition = definition;
        currentDefinition = definition;
        apparentDefinition = definition;
    }

    public RoleDefinition definition() {
        return currentDefinition;
    }

    public RoleDefinition startingDefinition() {
        return startingDefinition;
    }

    public RoleDefinition apparentDefinition() {
        return apparentDefinition;
    }

    public void setCurrentDefinition(RoleDefinition role) {
        currentDefinition = role;
    }

    public void setApparentDefinition(RoleDefinition role) {
        apparentDefinition = role;
    }

    public RuntimeMemory memory() {
        return memory;
    }
}
