/*
 * Kinds of observation: role, archetype, team, presence, yes/no, count or custom.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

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
