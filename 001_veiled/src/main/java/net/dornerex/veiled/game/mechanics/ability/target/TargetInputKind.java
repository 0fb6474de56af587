/*
 * The target shapes a spec may ask for, one per target record.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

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
