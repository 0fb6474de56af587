package net.dornerex.veiled.hosting.protocol.admission;

/**
 * What a data-port ATTACH ticket is spent on. The ordinal travels as one byte, so the order is
 * part of the relay protocol.
 */
public enum TicketPurpose {
	HOST_GAME_ATTACH,
	GUEST_GAME_ATTACH
}
