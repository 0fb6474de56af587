/*
 * Target input kinds, one for each `AbilityTarget` shape.
 */
package net.dornerex.veiled.game.ability;

public enum TargetInputKind {
    NONE,
    PLAYER,
    PLAYER_LIST,
    PLAYER_ROLE_GUESS,
    GUESS_LIST,
    TEXT,
    ROLE,
    PLAYER_DIRECTION
}
