/*
 * Seals and opens voice datagrams with AES-GCM, binding each payload to a 74-byte cleartext header
 * that carries the session id, its generation, the peer, the association, the sending side and a
 * sequence number. One instance serves one side of a grant: the client side (relay false) seals
 * with the uplink key and opens with the downlink key, and the relay side does the reverse. seal
 * takes a fresh sequence number from an atomic counter on each call, while open keeps a 64-entry
 * replay window.
 */
package net.dornerex.veiled.hosting.protocol.voice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Authenticated encrypted voice envelope. */
public final class VoiceCipher {
    public static final int MAX_PAYLOAD = 1200;

    private static final int MAGIC = 0x56564331;
    /**
     * The header holds a 4-byte magic, a 1-byte version, three 16-byte UUIDs plus an 8-byte
     * generation (the seven longs), a 1-byte direction flag, a 4-byte zero field and the 8-byte
     * sequence: 4+1+56+1+4+8 = 74.
     */
    public static final int HEADER_BYTES =
            4 + 1 + Long.BYTES * 7 + Byte.BYTES + Integer.BYTES + Long.BYTES;
    public static final int MAX_DATAGRAM = HEADER_BYTES + MAX_PAYLOAD + 16;

    private final VoiceGrant grant;
    private final boolean relay;
    private final AtomicLong sequence = new AtomicLong();
    /**
     * highest is the largest accepted sequence (-1 before any), and bit i of seen marks sequence
     * highest - i as already accepted.
     */
    private long highest = -1, seen;

    public VoiceCipher(VoiceGrant grant, boolean relay) {
        this.grant = grant;
        this.relay = relay;
    }

    public byte[] seal(byte[] payload) throws IOException {
        if (payload.length > MAX_PAYLOAD) throw new IOException("Voice payload limit");
        // Past Long.MAX_VALUE the counter wraps negative and stays there, so every later call
        // throws instead of reusing a nonce.
        long value = sequence.getAndUpdate(current -> current < 0 ? current : current + 1);
        if (value < 0) throw new SequenceExhaustedException();
        ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
        header.putInt(MAGIC).put((byte) 3);
        uuid(header, grant.session().id().value());
        header.putLong(grant.session().generation());
        uuid(header, grant.peer().value());
        uuid(header, grant.association());
        // The relay writes 1 and the client writes 0, and open expects the other side's value, so
        // a datagram fed back to its own sender is rejected.
        header.put((byte) (relay ? 1 : 0)).putInt(0).putLong(value);
        return crypt(Cipher.ENCRYPT_MODE, relay ? grant.downlinkKey() : grant.uplinkKey(), value, header.array(), payload);
    }

    public synchronized byte[] open(byte[] datagram) throws IOException {
        if (datagram.length < HEADER_BYTES + 16 || datagram.length > MAX_DATAGRAM)
            throw new IOException("Voice datagram limit");
        ByteBuffer buffer = ByteBuffer.wrap(datagram);
        if (buffer.getInt() != MAGIC || buffer.get() != 3
                || !uuid(buffer).equals(grant.session().id().value())
                || buffer.getLong() != grant.session().generation()
                || !uuid(buffer).equals(grant.peer().value())
                || !uuid(buffer).equals(grant.association())
                || buffer.get() != (relay ? 0 : 1)
                || buffer.getInt() != 0) throw new IOException("Voice association mismatch");
        long value = buffer.getLong();
        // With highest 100, sequence 36 is rejected as 64 behind, while 40 passes only if bit 60
        // is clear.
        if (value < 0 || highest >= value && (highest - value >= 64 || (seen & 1L << (int) (highest - value)) != 0))
            throw new ReplayException();
        byte[] header = Arrays.copyOf(datagram, HEADER_BYTES);
        // Decryption runs before the window changes, so a datagram that fails authentication
        // leaves highest and seen untouched.
        byte[] message = crypt(Cipher.DECRYPT_MODE, relay ? grant.uplinkKey() : grant.downlinkKey(),
                value, header, Arrays.copyOfRange(datagram, HEADER_BYTES, datagram.length));
        if (value > highest) {
            long shift = value - highest;
            // A jump from 10 to 13 shifts the bitmap by 3 and marks the new top; a first datagram
            // or a jump of 64 or more resets it to the top bit alone.
            seen = highest >= 0 && shift < 64 ? seen << (int) shift | 1 : 1;
            highest = value;
        } else seen |= 1L << (int) (highest - value);
        return message;
    }

    /** Reads the association id from the datagram header without decrypting it. */
    public static UUID association(byte[] datagram) throws IOException {
        if (datagram.length < HEADER_BYTES + 16 || datagram.length > MAX_DATAGRAM)
            throw new IOException("Voice datagram limit");
        ByteBuffer buffer = ByteBuffer.wrap(datagram);
        // Skips magic, version, session UUID, generation and peer UUID, 4+1+16+8+16 = 45 bytes, to
        // land on the association UUID.
        buffer.position(4 + 1 + Long.BYTES * 5);
        return uuid(buffer);
    }

    private static byte[] crypt(int mode, byte[] key, long value, byte[] header, byte[] input)
            throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128,
                    ByteBuffer.allocate(12).putInt(0).putLong(value).array()));
            cipher.updateAAD(header);
            byte[] result = cipher.doFinal(input);
            // Sealing returns the header followed by the ciphertext and its 16-byte tag, while
            // opening returns only the plaintext.
            return mode == Cipher.DECRYPT_MODE ? result
                    : ByteBuffer.allocate(header.length + result.length).put(header).put(result).array();
        } catch (GeneralSecurityException exception) {
            throw new IOException("Voice envelope authentication failed", exception);
        }
    }

    private static void uuid(ByteBuffer buffer, UUID uuid) {
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    }

    private static UUID uuid(ByteBuffer buffer) {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static final class ReplayException extends IOException {
        public ReplayException() { super("Voice replay"); }
    }

    public static final class SequenceExhaustedException extends IOException {
        public SequenceExhaustedException() { super("Voice sequence exhausted"); }
    }
}
