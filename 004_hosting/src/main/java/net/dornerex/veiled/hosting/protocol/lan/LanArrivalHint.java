package net.dornerex.veiled.hosting.protocol.lan;

/**
 * Where a player joining the listed destination arrives. The ordinal travels as one byte.
 */
public enum LanArrivalHint {
	WAITING_ROOM,
	PRIVATE_MATCH,
	PUBLIC_LOBBY,
	SERVER_WAITING
}
