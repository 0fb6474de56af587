/*
 * Two-valued life state; GamePlayer.alive() is true only for ALIVE.
 */
package net.dornerex.veiled.game.player;

public enum LifeState {
    ALIVE,
    DEAD
}
