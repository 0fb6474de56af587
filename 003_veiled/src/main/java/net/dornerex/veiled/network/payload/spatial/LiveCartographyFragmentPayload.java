/*
 * Carries one numbered chunk of a live document, keyed by context, sequence and a 64-character
 * lowercase hex hash. Each chunk holds 1 to 16384 bytes and its index is limited to 0–255. The
 * byte array is cloned on construction and again on access, so no caller shares the stored array.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LiveCartographyFragmentPayload(
        UUID contextId, long sequence, String hash, int index, byte[] bytes)
        implements CustomPacketPayload {
    public static final Type<LiveCartographyFragmentPayload> TYPE =
            new Type<>(Veiled.id("spatial_cartography_fragment_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LiveCartographyFragmentPayload>
            CODEC = StreamCodec.of(
                    (b, v) -> {
                        b.writeUUID(v.contextId());
                        b.writeVarLong(v.sequence());
                        // The 64-character cap matches the length the constructor's hash pattern
                        // demands.
                        b.writeUtf(v.hash(), 64);
                        b.writeVarInt(v.index());
                        // Reads the field directly instead of calling bytes(), which skips the
                        // extra clone on every write.
                        b.writeByteArray(v.bytes);
                    },
                    b -> new LiveCartographyFragmentPayload(
                            b.readUUID(), b.readVarLong(), b.readUtf(64), b.readVarInt(),
                            b.readByteArray(16384)));

    public LiveCartographyFragmentPayload {
        // Example: index 255 passes and 256 fails, so a document splits into at most 256
        // fragments; an empty array also fails.
        if (sequence < 0 || index < 0 || index >= 256
                || bytes.length < 1
                || bytes.length > 16384
                || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid live document fragment");
        }
        // Reassigning the parameter stores a private copy; bytes() below clones again because a
        // record accessor would otherwise return the stored array itself.
        bytes = bytes.clone();
    }

    @Override public byte[] bytes() { return bytes.clone(); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
