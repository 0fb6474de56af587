package net.dornerex.veiled.hosting.protocol.lan;

import java.util.UUID;

import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;

/**
 * Minimal discovery advertisement: the session descriptor plus the advertised
 * game and probe ports and a nonce.
 */
public record LanSessionPacket(SessionDescriptor descriptor, int gamePort, int probePort, UUID nonce) {}
