/*
 * Lists five player surfaces, from a private room to the public lobby.
 */
package net.dornerex.veiled.network.view.gameplay.publicview;

public enum PlayerSurface {
  PRIVATE_ROOM,
  PREPARING_MATCH,
  ACTIVE_PARTICIPANT,
  ACTIVE_OBSERVER,
  PUBLIC_LOBBY
}
