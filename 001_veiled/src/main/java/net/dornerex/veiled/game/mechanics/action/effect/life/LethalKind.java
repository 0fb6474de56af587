package net.dornerex.veiled.game.mechanics.action.effect.life;

/**
 * Kind of action asking the death resolver for a lethal attempt.
 */
public enum LethalKind {
    /** The Demon night kill. */
    BAD_TEAM_NIGHT_KILL,
    /** An ordinary ability kill. */
    ABILITY
}
