/*
 * Two room kinds; RoomView allows lobby status only for PUBLIC_LOBBY.
 */
package net.dornerex.veiled.network.view.setup.room;

public enum WaitingMode {
    PUBLIC_LOBBY,
    PRIVATE_ROOM
}
