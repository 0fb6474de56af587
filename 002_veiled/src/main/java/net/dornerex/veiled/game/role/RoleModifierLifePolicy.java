/*
 * Tells whether a modifier binding stays active after its owner dies.
 */
package net.dornerex.veiled.game.role;

public enum RoleModifierLifePolicy {
    ALIVE_ONLY,
    ALIVE_OR_DEAD
}
