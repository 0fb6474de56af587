/*
 * Announces a live document before its fragments: the context and sequence it belongs to, the
 * dimension and map id, a metadata revision, and the content hash, total length and fragment
 * count. The constructor checks the identity fields itself and passes the hash, length, count and
 * revision to the validation defined on CartographyManifestPayload. Because the decoder builds the
 * record through that constructor, received manifests meet the same rules as locally built ones.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.network.payload.cartography.CartographyManifestPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LiveCartographyManifestPayload(
        UUID contextId, long sequence, String dimension, String mapId,
        long metadataRevision, String hash, int length, int fragments)
        implements CustomPacketPayload {
    public static final Type<LiveCartographyManifestPayload> TYPE =
            new Type<>(Veiled.id("spatial_cartography_manifest_v1"));
    /**
     * Fields are written and read in the same order, and the string caps of 256, 80 and 64 bound
     * what the decoder accepts for dimension, map id and hash.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LiveCartographyManifestPayload>
            CODEC = StreamCodec.of(
                    (b, v) -> {
                        b.writeUUID(v.contextId());
                        b.writeVarLong(v.sequence());
                        b.writeUtf(v.dimension(), 256);
                        b.writeUtf(v.mapId(), 80);
                        b.writeVarLong(v.metadataRevision());
                        b.writeUtf(v.hash(), 64);
                        b.writeVarInt(v.length());
                        b.writeVarInt(v.fragments());
                    },
                    b -> new LiveCartographyManifestPayload(
                            b.readUUID(), b.readVarLong(),
                            b.readUtf(256), b.readUtf(80), b.readVarLong(),
                            b.readUtf(64), b.readVarInt(), b.readVarInt()));

    public LiveCartographyManifestPayload {
        // The null check on the context and the map id check run before any range check, so a null
        // context fails first.
        Objects.requireNonNull(contextId); MapIds.require(mapId);
        // A dimension of only whitespace, such as "  ", is refused as blank.
        if (sequence < 0 || dimension.isBlank()) throw new IllegalArgumentException("Invalid live document identity");
        // Reuses CartographyManifestPayload's rules for the hash, length, fragment count and
        // revision instead of repeating them here.
        CartographyManifestPayload.validate(hash, length, fragments, metadataRevision);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
