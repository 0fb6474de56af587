/*
 * Lists the three sides a role can belong to.
 */
package net.dornerex.veiled.game.content.role.definition;

public enum Team {
    GOOD,
    BAD,
    NEUTRAL
}
