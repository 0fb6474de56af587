package net.dornerex.veiled.hosting.protocol.admission;

/**
 * Stage of a relayed peer as the host reports it in PEER_STATE. The ordinal travels as one byte,
 * so the order is part of the relay protocol.
 */
public enum PeerStage {
	PLAYING,
	CLOSED
}
