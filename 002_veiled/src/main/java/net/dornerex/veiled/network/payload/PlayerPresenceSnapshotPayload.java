/*
 * Carries a snapshot of player presence states for a match dimension, together with the receiving
 * side's own observer mode, under the "player_presence" type id. The compact constructor freezes
 * the player map. CODEC writes and reads the fields in a fixed order: an optional match block,
 * then the presence entries, then an optional observer mode. The decoder bounds the entry count
 * and rejects an observer mode that arrives without a match id.
 */
package net.dornerex.veiled.network.payload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.view.PlayerPresence;
import net.dornerex.veiled.server.audience.ObserverMode;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PlayerPresenceSnapshotPayload(
        UUID matchId,
        Identifier dimension,
        Map<UUID, PlayerPresence> players,
        ObserverMode localObserverMode
) implements CustomPacketPayload {
    public static final Type<PlayerPresenceSnapshotPayload> TYPE = new Type<>(Veiled.id("player_presence"));
    /**
     * The writer and reader must walk the same sequence of fields; a field added on one side only
     * shifts every later read and corrupts the rest of the payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPresenceSnapshotPayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> {
                        // One flag guards both matchId and dimension, so dimension is sent only
                        // when a match id exists and decodes as null otherwise.
                        buffer.writeBoolean(value.matchId() != null);
                        if (value.matchId() != null) {
                            buffer.writeUUID(value.matchId());
                            buffer.writeIdentifier(value.dimension());
                        }

                        buffer.writeVarInt(value.players().size());
                        value.players().forEach((id, presence) -> {
                            buffer.writeUUID(id);
                            // Presence is written by enum ordinal, so reordering or inserting
                            // PlayerPresence constants changes what existing ordinals decode to.
                            buffer.writeEnum(presence);
                        });
                        buffer.writeBoolean(value.localObserverMode() != null);
                        if (value.localObserverMode() != null) buffer.writeEnum(value.localObserverMode());
                    },
                    buffer -> {
                        UUID match = null;
                        Identifier dimension = null;
                        if (buffer.readBoolean()) {
                            match = buffer.readUUID();
                            dimension = buffer.readIdentifier();
                        }

                        var count = buffer.readVarInt();
                        // The count is checked before any allocation or loop, so a negative count
                        // or one such as 5000 fails at once instead of reading garbage.
                        if (count < 0 || count > 4096) {
                            throw new IllegalArgumentException("Invalid presence count");
                        }
                        var players = new HashMap<UUID, PlayerPresence>();
                        for (var index = 0; index < count; index++) {
                            // A repeated UUID overwrites its earlier entry, so the decoded map can
                            // hold fewer entries than count.
                            players.put(buffer.readUUID(), buffer.readEnum(PlayerPresence.class));
                        }
                        var mode = buffer.readBoolean() ? buffer.readEnum(ObserverMode.class) : null;
                        // The encoder does not enforce this pairing itself, so a payload built
                        // with a mode but no match id encodes and is then rejected here.
                        if (match == null && mode != null) throw new IllegalArgumentException("Observer without a match");
                        return new PlayerPresenceSnapshotPayload(match, dimension, players, mode);
                    }
            );

    public PlayerPresenceSnapshotPayload {
        // Map.copyOf yields a read-only copy and throws on a null map, key or value, so every
        // instance, decoded or built locally, holds a non-null immutable map.
        players = Map.copyOf(players);
    }

    @Override
    public Type<PlayerPresenceSnapshotPayload> type() {
        return TYPE;
    }
}
