/*
 * Tells whether a modifier binding turns off while its owner has DUD_ABILITIES.
 */
package net.dornerex.veiled.game.role;

public enum RoleEffectDudPolicy {
    AFFECTED_BY_DUD,
    UNAFFECTED
}
