/*
 * Why a player died; EXECUTION requests must carry an execution origin.
 */
package net.dornerex.veiled.game.mechanics.death.model;

public enum DeathCause { NIGHT_KILL, EXECUTION, ABILITY }
