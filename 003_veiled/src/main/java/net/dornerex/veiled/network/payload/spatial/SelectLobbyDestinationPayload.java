/*
 * Reports a chosen lobby destination by location id, tied to a context, sequence and metadata
 * revision, sent as a UUID, two varlongs and a string capped at 80 characters.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.spatial.SpatialMetadata;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SelectLobbyDestinationPayload(
        UUID contextId, long contextSequence, long metadataRevision, String locationId)
        implements CustomPacketPayload {
    public static final Type<SelectLobbyDestinationPayload> TYPE =
            new Type<>(Veiled.id("select_lobby_destination_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectLobbyDestinationPayload>
            CODEC = StreamCodec.of(
                    (buffer, value) -> {
                        buffer.writeUUID(value.contextId());
                        buffer.writeVarLong(value.contextSequence());
                        buffer.writeVarLong(value.metadataRevision());
                        // The 80-character cap is the same limit LobbyDestinationsPayload uses
                        // when writing destination ids.
                        buffer.writeUtf(value.locationId(), 80);
                    },
                    buffer -> new SelectLobbyDestinationPayload(
                            buffer.readUUID(), buffer.readVarLong(), buffer.readVarLong(),
                            buffer.readUtf(80)));

    /**
     * The constructor also runs on decode, so a received negative counter or an id that
     * SpatialMetadata.requireId refuses throws instead of yielding a record.
     */
    public SelectLobbyDestinationPayload {
        Objects.requireNonNull(contextId);
        if (contextSequence < 0 || metadataRevision < 0) {
            throw new IllegalArgumentException("Invalid lobby revision");
        }
        SpatialMetadata.requireId(locationId);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
