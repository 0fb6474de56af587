/*
 * Kinds of fact an observation can report; the kind is copied into knowledge entries.
 */
package net.dornerex.veiled.game.information;

public enum ObservationType {
    PLAYER_ROLE,
    PLAYER_ARCHETYPE,
    PLAYER_TEAM,
    ROLE_PRESENT,
    ROLE_ABSENT,
    BOOLEAN_RESULT,
    COUNT_RESULT,
    CUSTOM
}
