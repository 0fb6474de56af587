/*
 * Kinds of spatial context that a SpatialContextView can describe.
 */
package net.dornerex.veiled.spatial;

public enum SpatialContextKind {
  PUBLIC_LOBBY,
  MATCH,
  EDITOR,
  PREVIEW,
  LOBBY_RECOVERY
}
