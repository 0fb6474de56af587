/*
 * Session state with exactly two values: WAITING and PLAYING.
 */
package net.dornerex.veiled.game.session.state;

public enum GameState {
    WAITING,
    PLAYING
}
