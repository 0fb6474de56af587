/*
 * Declares no members and serves only as a shared marker type.
 */
package net.dornerex.veiled.game.history;

public interface HistoryFact {}
