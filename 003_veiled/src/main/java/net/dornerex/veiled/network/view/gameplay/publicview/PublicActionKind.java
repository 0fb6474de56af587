/*
 * Kinds of public action; the only kind is a player action.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

public enum PublicActionKind {
  PLAYER_ACTION
}
