/*
 * Holds one voice association's id, its session and peer, and two 32-byte AES keys, one for each
 * direction, and carries it through DataOutput and DataInput. generate draws both keys and the
 * association id at random. write and read use the same field order, so read rebuilds what write
 * produced and passes it through the same checks.
 */
package net.dornerex.veiled.hosting.protocol.voice;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.session.PeerId;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;

/** Voice association and directional keys. */
public record VoiceGrant(UUID association, SessionKey session, PeerId peer,
                         byte[] uplinkKey, byte[] downlinkKey) {
    public VoiceGrant {
        Objects.requireNonNull(association);
        Objects.requireNonNull(session);
        Objects.requireNonNull(peer);
        // A null key array throws NullPointerException here, and the clones keep the stored keys
        // apart from the caller's arrays.
        uplinkKey = uplinkKey.clone();
        downlinkKey = downlinkKey.clone();
        // Equal keys are refused, so the two directions, which share VoiceCipher's nonce layout,
        // always use different keys.
        if (uplinkKey.length != 32 || downlinkKey.length != 32 || Arrays.equals(uplinkKey, downlinkKey))
            throw new IllegalArgumentException("Invalid voice keys");
    }

    /**
     * Copies are handed out so callers cannot change the stored keys.
     */
    public byte[] uplinkKey() { return uplinkKey.clone(); }
    public byte[] downlinkKey() { return downlinkKey.clone(); }
    /**
     * Leaves the key bytes out of the text form.
     */
    @Override public String toString() { return "VoiceGrant[redacted]"; }

    public static VoiceGrant generate(SessionKey session, PeerId peer, SecureRandom random) {
        byte[] up = new byte[32], down = new byte[32];
        random.nextBytes(up);
        random.nextBytes(down);
        return new VoiceGrant(UUID.randomUUID(), session, peer, up, down);
    }

    public void write(DataOutput output) throws IOException {
        HostingProtocol.uuid(output, association);
        HostingProtocol.session(output, session);
        HostingProtocol.uuid(output, peer.value());
        // The keys go out raw, 32 bytes each, after the identifiers.
        output.write(uplinkKey);
        output.write(downlinkKey);
    }

    public static VoiceGrant read(DataInput input) throws IOException {
        UUID association = HostingProtocol.uuid(input);
        SessionKey session = HostingProtocol.session(input);
        PeerId peer = new PeerId(HostingProtocol.uuid(input));
        byte[] up = new byte[32], down = new byte[32];
        input.readFully(up);
        input.readFully(down);
        return new VoiceGrant(association, session, peer, up, down);
    }
}
