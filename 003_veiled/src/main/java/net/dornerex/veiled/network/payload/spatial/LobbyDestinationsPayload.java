/*
 * Lists up to 256 lobby destinations for one map and metadata revision, each as an id and a label
 * key. The constructor copies the list into an immutable one and enforces the count limit and
 * unique ids. read builds the record through that constructor, so decoded packets obey the same
 * rules. write and read share one layout: context UUID, sequence, map id, revision, row count,
 * then an id and label pair for each row.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.network.codec.cartography.MapElementCodec;
import net.dornerex.veiled.network.view.LobbyDestinationView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyDestinationsPayload(
        UUID contextId, long contextSequence, String mapId, long metadataRevision,
        List<LobbyDestinationView> destinations)
        implements CustomPacketPayload {
    public static final Type<LobbyDestinationsPayload> TYPE =
            new Type<>(Veiled.id("lobby_destinations_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyDestinationsPayload> CODEC =
            StreamCodec.of(LobbyDestinationsPayload::write, LobbyDestinationsPayload::read);

    public LobbyDestinationsPayload {
        Objects.requireNonNull(contextId); MapIds.require(mapId);
        if (contextSequence < 0 || metadataRevision < 0) {
            throw new IllegalArgumentException("Invalid lobby destination identity");
        }
        // List.copyOf makes the record's list immutable and throws on a null list or null element;
        // the size check then runs on the copy.
        destinations = List.copyOf(destinations);
        if (destinations.size() > 256) {
            throw new IllegalArgumentException("Too many lobby destinations");
        }
        // Only ids have to be unique, so two destinations may share a label key; for example ids
        // a, b, a fail on the third entry.
        Set<String> ids = new HashSet<>();
        for (LobbyDestinationView destination : destinations) {
            if (!ids.add(destination.id())) {
                throw new IllegalArgumentException("Duplicate lobby destination");
            }
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer,
            LobbyDestinationsPayload value) {
        buffer.writeUUID(value.contextId());
        buffer.writeVarLong(value.contextSequence());
        buffer.writeUtf(value.mapId(), 80);
        buffer.writeVarLong(value.metadataRevision());
        // The row count goes before the rows so the reader knows how many id and label pairs to
        // consume.
        buffer.writeVarInt(value.destinations().size());
        for (LobbyDestinationView destination : value.destinations()) {
            buffer.writeUtf(destination.id(), 80);
            buffer.writeUtf(destination.labelKey(), 256);
        }
    }

    private static LobbyDestinationsPayload read(RegistryFriendlyByteBuf buffer) {
        UUID context = buffer.readUUID();
        long sequence = buffer.readVarLong();
        String map = buffer.readUtf(80);
        long revision = buffer.readVarLong();
        List<LobbyDestinationView> rows = new ArrayList<>();
        // MapElementCodec.count reads the row count with 256 as its limit; the loop then consumes
        // exactly that many pairs, reading each id before its label as write sent them.
        for (int count = MapElementCodec.count(
                buffer, 256); count > 0; count--) {
            rows.add(new LobbyDestinationView(
                    buffer.readUtf(80), buffer.readUtf(
                            256)));
        }
        // Going through the canonical constructor means a received packet with duplicate ids
        // throws here rather than producing a record.
        return new LobbyDestinationsPayload(context, sequence, map, revision, rows);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
