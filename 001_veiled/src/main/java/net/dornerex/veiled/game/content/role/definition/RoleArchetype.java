/*
 * Names the five archetypes a role identity can carry.
 */
package net.dornerex.veiled.game.content.role.definition;

public enum RoleArchetype {
    VILLAGER,
    BURDENER,
    ACCOMPLICE,
    INSTIGATOR,
    NEUTRAL
}
