/*
 * Lists the six stages a room view can report; each RoomView carries one as its stage.
 */
package net.dornerex.veiled.network.view.setup.room;

public enum RoomStage {
    WAITING,
    PREPARING,
    MATCH_ACTIVE,
    RETURNING,
    RECOVERING,
    CLOSING
}
