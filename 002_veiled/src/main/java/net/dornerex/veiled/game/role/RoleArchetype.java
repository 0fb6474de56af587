/*
 * Broad kinds of role, used with Team to filter role selection.
 */
package net.dornerex.veiled.game.role;

public enum RoleArchetype {
    VILLAGER,
    BURDENER,
    ACCOMPLICE,
    INSTIGATOR
}
