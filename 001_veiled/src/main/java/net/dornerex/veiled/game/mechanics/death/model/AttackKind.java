/*
 * Attack kinds a death source records; DeathRecord checks for DEMON_NIGHT_KILL.
 */
package net.dornerex.veiled.game.mechanics.death.model;

public enum AttackKind { DEMON_NIGHT_KILL, ABILITY_KILL, SPECIAL }
