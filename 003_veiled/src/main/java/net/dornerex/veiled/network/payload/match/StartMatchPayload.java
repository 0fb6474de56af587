/*
 * Carries a request to start a match: two UUIDs, two revision numbers, an optional ReadyToken
 * context and two sets of acknowledged player UUIDs. The writer and the reader handle the fields
 * in the same fixed order. A decoded payload goes through the same compact constructor as one
 * built locally. That constructor makes both sets immutable, passes their sizes to
 * RoomProtocolLimits.requireRosterSize and rejects negative revisions.
 */
package net.dornerex.veiled.network.payload.match;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.setup.RoomProtocolLimits;
import net.dornerex.veiled.network.view.setup.room.ReadyToken;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StartMatchPayload(
        UUID roomEpoch,
        UUID operationId,
        long expectedSetupRevision,
        long expectedConfigRevision,
        ReadyToken reviewedContext,
        Set<UUID> acknowledgedUnreadyPlayers,
        Set<UUID> acknowledgedOfflineReservations)
        implements CustomPacketPayload {

    public static final Type<StartMatchPayload> TYPE =
            new Type<>(Veiled.id("start_match"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StartMatchPayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeUUID(value.roomEpoch());
                        buf.writeUUID(value.operationId());
                        // VarLong keeps small revisions short, and the constructor has already
                        // rejected negative values, which would otherwise take the full ten bytes.
                        buf.writeVarLong(value.expectedSetupRevision());
                        buf.writeVarLong(value.expectedConfigRevision());
                        // A presence flag comes before the optional token. The reader reads the
                        // five token fields only when the flag is true. The write order here must
                        // therefore match the ReadyToken constructor argument order in the
                        // decoder.
                        buf.writeBoolean(value.reviewedContext() != null);
                        if (value.reviewedContext() != null) {
                            ReadyToken context = value.reviewedContext();
                            buf.writeUUID(context.roomEpoch());
                            buf.writeVarLong(context.waitingCycle());
                            buf.writeVarLong(context.selectionRevision());
                            buf.writeVarLong(context.publicRulesRevision());
                            buf.writeVarLong(context.rosterRevision());
                        }
                        // The unready set is written first and the offline set second. The
                        // decoder's two readPlayers calls are constructor arguments, which Java
                        // evaluates left to right, so they read the sets back in this same order.
                        writePlayers(buf, value.acknowledgedUnreadyPlayers());
                        writePlayers(buf, value.acknowledgedOfflineReservations());
                    },
                    buf -> new StartMatchPayload(
                            buf.readUUID(),
                            buf.readUUID(),
                            buf.readVarLong(),
                            buf.readVarLong(),
                            buf.readBoolean()
                                    ? new ReadyToken(
                                    buf.readUUID(),
                                    buf.readVarLong(),
                                    buf.readVarLong(),
                                    buf.readVarLong(),
                                    buf.readVarLong())
                                    : null,
                            readPlayers(buf),
                            readPlayers(buf)));

    /**
     * Set.copyOf yields immutable sets and throws on a null set or a null element. The copy is
     * made before the size checks, so the sizes that get checked are those of the stored sets. A
     * revision of -1 in either field throws IllegalArgumentException.
     */
    public StartMatchPayload {
        acknowledgedUnreadyPlayers = Set.copyOf(acknowledgedUnreadyPlayers);
        acknowledgedOfflineReservations = Set.copyOf(acknowledgedOfflineReservations);
        RoomProtocolLimits.requireRosterSize(acknowledgedUnreadyPlayers.size());
        RoomProtocolLimits.requireRosterSize(acknowledgedOfflineReservations.size());
        if (expectedSetupRevision < 0 || expectedConfigRevision < 0) {
            throw new IllegalArgumentException("Invalid start review");
        }
    }

    /**
     * Sets the config revision to 0, leaves out the reviewed context and uses empty acknowledgment
     * sets. It still passes through the canonical checks.
     */
    public StartMatchPayload(
            UUID roomEpoch, UUID operationId, long expectedSetupRevision) {
        this(roomEpoch, operationId, expectedSetupRevision, 0, null, Set.of(), Set.of());
    }

    /**
     * Writes a VarInt count followed by the UUIDs in natural UUID order. Because of the sorting,
     * the same set always encodes to the same bytes, whatever its iteration order.
     */
    private static void writePlayers(RegistryFriendlyByteBuf buffer, Set<UUID> players) {
        buffer.writeVarInt(players.size());
        players.stream().sorted().forEach(buffer::writeUUID);
    }

    private static Set<UUID> readPlayers(RegistryFriendlyByteBuf buffer) {
        // The count passes through requireRosterSize before the loop, and its return value is used
        // as the loop bound. A repeated UUID fails the whole read: for a count of 2 with the same
        // UUID twice, the second add returns false and the method throws. The mutable HashSet it
        // returns is copied to an immutable set by the constructor.
        int size = RoomProtocolLimits.requireRosterSize(buffer.readVarInt());
        HashSet<UUID> players = new HashSet<>();
        for (int index = 0; index < size; index++) {
            if (!players.add(buffer.readUUID())) {
                throw new IllegalArgumentException("Duplicate start review account");
            }
        }
        return players;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
