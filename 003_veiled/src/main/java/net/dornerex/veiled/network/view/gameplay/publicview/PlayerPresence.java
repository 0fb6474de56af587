/*
 * Lists presence states: living, dead, two kinds of observer, and lobby.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

public enum PlayerPresence {
  LIVING,
  DEAD,
  OBSERVER,
  ADMIN_OBSERVER,
  LOBBY
}
