/*
 * Tags which component of an InformationValue carries its payload.
 */
package net.dornerex.veiled.game.information;

public enum InformationValueType {
    BOOLEAN,
    INTEGER,
    TEXT,
    ROLE,
    TEAM,
    ARCHETYPE,
    PLAYER,
    PLAYERS,
    ROLES,
    PLAYER_ROLE_PAIRS,
    CANDIDATE_ROLE,
    GRIMOIRE,
    RECEIVED_INFORMATION
}
