/*
 * Announces a match's cartography data: its dimension and map id strings, revision, content hash,
 * byte length and fragment count. The static validate method holds the rules and is also called by
 * CartographyEditorSnapshotPayload, so changing it changes both payloads. Because the decoder
 * builds the record through its constructor, a received manifest that breaks the rules throws
 * IllegalArgumentException while decoding.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyManifestPayload(UUID matchId, String dimension, String mapId, long revision,
                                         String hash, int length, int fragments) implements CustomPacketPayload {
    public static final UUID PREVIEW = new UUID(0L, 0L);
    public static final Type<CartographyManifestPayload> TYPE = new Type<>(Veiled.id("cartography_manifest"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyManifestPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId);
                // Dimension and map id are limited to 256 characters on both write and read.
                buf.writeUtf(value.dimension, 256);
                buf.writeUtf(value.mapId, 256);
                buf.writeLong(value.revision);
                buf.writeUtf(value.hash, 64);
                buf.writeVarInt(value.length);
                buf.writeVarInt(value.fragments);
            }, buf -> new CartographyManifestPayload(buf.readUUID(), buf.readUtf(256), buf.readUtf(256),
                    buf.readLong(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt()));
    public CartographyManifestPayload {
        validate(hash, length, fragments, revision);
    }
    public static void validate(String hash, int length, int fragments, long revision) {
        // The hash must be exactly 64 lowercase hex characters, the length 1 to 4 * 1024 * 1024
        // bytes, and the revision non-negative. The fragment count must equal the length divided
        // by 16384, rounded up: a length of 40000 gives (40000 + 16383) / 16384 = 3, and the
        // maximum length gives exactly 256.
        if (hash == null || !hash.matches("[0-9a-f]{64}") || length < 1 || length > 4 * 1024 * 1024
                || fragments != (length + 16384 - 1) / 16384 || fragments > 256 || revision < 0L) {
            throw new IllegalArgumentException("Invalid cartography manifest");
        }
    }
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
