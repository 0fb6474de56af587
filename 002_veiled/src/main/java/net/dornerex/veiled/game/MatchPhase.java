/*
 * Phases of a match; RETURN_HOME and both night phases hide life changes.
 */
package net.dornerex.veiled.game;

public enum MatchPhase {
    STARTING,
    MORNING,
    FREE_DAY,
    MEETING,
    RETURN_HOME,
    NIGHT_SELECTION,
    NIGHT_RESOLUTION,
    GAME_END
}
