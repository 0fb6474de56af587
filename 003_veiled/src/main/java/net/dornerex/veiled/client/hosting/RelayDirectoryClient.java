/*
 * Looks up a join code through the relay directory. It opens a relay control connection, announces
 * itself as a guest with a protocol string, sends a lookup request carrying the code, and decodes
 * the reply frame into a SessionDescriptor. The result is empty when no relay is configured or
 * when the relay reports that the code was not found.
 */
package net.dornerex.veiled.client.hosting;

import java.time.Instant;
import java.util.Optional;

import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;
import net.dornerex.veiled.hosting.relay.RelayControl;
import net.dornerex.veiled.hosting.transport.OwnedResources;

/** Resolves a join code through the relay directory. */
public final class RelayDirectoryClient {
    private RelayDirectoryClient() {
    }

    /**
     * Owns resources only for this call, closing the control connection when the lookup returns or
     * throws.
     */
    public static Optional<SessionDescriptor> lookup(HostingConfiguration config, JoinCode code) throws Exception {
        try (var owner = new OwnedResources()) {
            return lookup(config, code, owner);
        }
    }

    public static Optional<SessionDescriptor> lookup(
            HostingConfiguration config, JoinCode code, OwnedResources owner) throws Exception {
        if (!config.relayConfigured()) return Optional.empty();
        // Registered with the owner so closing the owner tears the connection down, which lets
        // PrivateHosting cancel a lookup in progress; both callbacks do nothing.
        var control = owner.own(new RelayControl(config.relayHost(), config.relayControlPort(),
                config.relayTls(), owner, frame -> {
        }, () -> {
        }));
        control.send(RelayMessages.GUEST,
                out -> HostingProtocol.text(out, "veiled-relay-v4", 128));
        var frame = control.request(RelayMessages.LOOKUP,
                RelayMessages.FOUND,
                out -> HostingProtocol.text(out, code.value(), JoinCode.LENGTH));
        var in = frame.input();
        // A leading boolean flags whether the code was found, and a not-found reply must hold
        // nothing else.
        if (!in.readBoolean()) {
            HostingProtocol.end(in);
            return Optional.empty();
        }
        // Fields are read in a fixed order with length limits of 128 and 64, so this must match
        // the relay's encoding exactly.
        var key = HostingProtocol.session(in);
        var host = HostingProtocol.text(in, 128);
        var map = HostingProtocol.text(in, 128);
        var compatibility = HostingProtocol.compatibility(in);
        var mapDigest = HostingProtocol.text(in, 64);
        var accepting = in.readBoolean();
        var expiresAt = Instant.ofEpochMilli(in.readLong());
        HostingProtocol.end(in);
        // Readiness is built here with every flag true, not read from the frame; only acceptance
        // and expiry come from the relay.
        return Optional.of(new SessionDescriptor(key, host, compatibility,
                    new JoinReadiness(true, true, true, true, true, true, true),
                map, mapDigest, accepting, expiresAt));
    }
}
