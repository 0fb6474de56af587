/*
 * Carries one numbered slice of an editor session's snapshot, identified by session, revision and
 * content hash. The compact constructor checks the index and body size and keeps its own copy of
 * the array, and the accessor hands out another copy, so no caller can change the bytes the
 * payload holds. Decoding goes through that same constructor, so an out-of-range slice read from
 * the buffer fails there.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyEditorFragmentPayload(UUID sessionId, long revision, String hash, int index, byte[] bytes) implements CustomPacketPayload {
    public static final Type<CartographyEditorFragmentPayload> TYPE = new Type<>(Veiled.id("cartography_editor_fragment"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyEditorFragmentPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.sessionId);
                buf.writeLong(value.revision);
                buf.writeUtf(value.hash, 64);
                buf.writeVarInt(value.index);
                // The encoder reads the field directly rather than through the copying accessor.
                buf.writeByteArray(value.bytes);
            }, buf -> new CartographyEditorFragmentPayload(
                    buf.readUUID(), buf.readLong(), buf.readUtf(64), buf.readVarInt(),
                    buf.readByteArray(16384)));

    public CartographyEditorFragmentPayload {
        // The index must be 0 to 255 and the body 1 to 16384 bytes. A null array throws
        // NullPointerException here.
        if (index < 0 || index >= 256 || bytes.length < 1 || bytes.length > 16384) {
            throw new IllegalArgumentException("Invalid editor cartography fragment");
        }
        bytes = bytes.clone();
    }

    @Override
    public byte[] bytes() {
        return bytes.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
