/*
 * Two states a game can be in: WAITING or PLAYING.
 */
package net.dornerex.veiled.game;

public enum GameState { WAITING, PLAYING }
