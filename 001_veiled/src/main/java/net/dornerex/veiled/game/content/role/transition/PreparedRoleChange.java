/*
 * Carries one player's prepared role replacement, installable only while their role generation
 * still equals `expectedGeneration`.
 */
package net.dornerex.veiled.game.content.role.transition;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;

/**
 * One already-resolved role replacement.
 */
public record PreparedRoleChange(UUID player, int expectedGeneration, RoleInstance role, List<AbilityInstance> abilities) {
    public PreparedRoleChange {
        // `List.copyOf` makes the stored list unmodifiable.
        abilities = List.copyOf(abilities);
    }
}
