package net.dornerex.veiled.hosting.protocol.admission;

/**
 * How a guest reaches the host: straight over the local network, or through the relay.
 */
public enum JoinRoute {
	DIRECT_LAN,
	RELAY
}
