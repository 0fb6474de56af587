/*
 * Announces an editor session's snapshot at a given revision: its hash, its total byte length and
 * how many fragment payloads carry it. Validation is shared with
 * CartographyManifestPayload.validate, so both announcements obey one set of limits, and a decoded
 * value that breaks them throws from this constructor.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyEditorSnapshotPayload(UUID sessionId, long revision, String hash,
                                               int length, int fragments) implements CustomPacketPayload {
    public static final Type<CartographyEditorSnapshotPayload> TYPE = new Type<>(Veiled.id("cartography_editor_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyEditorSnapshotPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.sessionId);
                buf.writeLong(value.revision);
                buf.writeUtf(value.hash, 64);
                buf.writeVarInt(value.length);
                buf.writeVarInt(value.fragments);
            }, buf -> new CartographyEditorSnapshotPayload(buf.readUUID(), buf.readLong(), buf.readUtf(64),
                    buf.readVarInt(), buf.readVarInt()));

    public CartographyEditorSnapshotPayload {
        // For example, a length of 20000 must come with (20000 + 16383) / 16384 = 2 fragments. Any
        // other count throws IllegalArgumentException.
        CartographyManifestPayload.validate(hash, length, fragments, revision);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
