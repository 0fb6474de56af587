/*
 * Kinds of InformationValue; each picks which record field holds the data.
 */
package net.dornerex.veiled.game.knowledge.information.value;

public enum InformationValueType {BOOLEAN, INTEGER, TEXT, ROLE, TEAM, ARCHETYPE, PLAYER, PLAYERS, ROLES, PLAYER_ROLE_PAIRS, CANDIDATE_ROLE, GRIMOIRE, RECEIVED_INFORMATION}
