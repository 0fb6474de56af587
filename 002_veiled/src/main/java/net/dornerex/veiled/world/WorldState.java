/*
 * Three possible states of a world: available, unavailable or failed.
 */
package net.dornerex.veiled.world;

public enum WorldState {AVAILABLE, UNAVAILABLE, FAILED}
