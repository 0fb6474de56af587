/*
 * Presence snapshot for a room: a room epoch, an optional match id with its dimension, a map from
 * player id to PlayerPresence, and an optional local observer mode paired with an observer session
 * id. The compact constructor enforces the pairing rules. The hand-written codec puts each
 * optional group behind a boolean flag so readSnapshot knows whether to read it.
 */
package net.dornerex.veiled.network.payload.match;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPresence;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PlayerPresenceSnapshotPayload(
        UUID roomEpoch,
        UUID matchId,
        Identifier dimension,
        Map<UUID, PlayerPresence> players,
        ObserverMode localObserverMode,
        UUID observerSessionId
) implements CustomPacketPayload {

    public static final Type<PlayerPresenceSnapshotPayload> TYPE =
            new Type<>(Veiled.id("player_presence"));

    public PlayerPresenceSnapshotPayload {
        Objects.requireNonNull(roomEpoch);
        // Observer mode and session id come together or not at all. A mode with a null session id,
        // or the reverse, throws.
        if ((localObserverMode == null) != (observerSessionId == null)) {
            throw new IllegalArgumentException("Observer association must match observer mode");
        }
        // Match id and dimension are paired the same way, and an observer mode needs a match. For
        // example, a null matchId with a mode set fails here even though the previous check
        // passed.
        if ((matchId == null) != (dimension == null)
                || (matchId == null && localObserverMode != null)) {
            throw new IllegalArgumentException("Invalid presence match");
        }
        // Map.copyOf stores an immutable copy, so later changes to the caller's map do not reach
        // the snapshot. It throws NullPointerException on a null map, key or value.
        players = Map.copyOf(players);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPresenceSnapshotPayload> CODEC =
            StreamCodec.of((buffer, value) -> writeSnapshot(buffer, value), buffer -> readSnapshot(buffer));

    @Override
    public Type<PlayerPresenceSnapshotPayload> type() {
        return TYPE;
    }

    private static PlayerPresenceSnapshotPayload readSnapshot(RegistryFriendlyByteBuf buffer) {
        UUID roomEpoch = buffer.readUUID();
        UUID match = null;
        Identifier dimension = null;
        if (buffer.readBoolean()) {
            match = buffer.readUUID();
            dimension = buffer.readIdentifier();
        }
        int count = buffer.readVarInt();
        // The count is bounded to 0 through 4096 before any entry is read, which caps the loop
        // below.
        if (count < 0 || count > 4096) {
            throw new IllegalArgumentException("Invalid presence count");
        }
        Map<UUID, PlayerPresence> players = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // A repeated player id overwrites the earlier entry, so the map can end up smaller
            // than count.
            players.put(buffer.readUUID(), buffer.readEnum(PlayerPresence.class));
        }
        ObserverMode mode = buffer.readBoolean() ? buffer.readEnum(ObserverMode.class) : null;
        UUID association = mode == null ? null : buffer.readUUID();
        if (match == null && mode != null) {
            throw new IllegalArgumentException("Observer without a match");
        }
        return new PlayerPresenceSnapshotPayload(roomEpoch, match, dimension, players, mode, association);
    }

    private static void writeSnapshot(RegistryFriendlyByteBuf buffer, PlayerPresenceSnapshotPayload value) {
        buffer.writeUUID(value.roomEpoch);
        // For example, a snapshot with no match writes roomEpoch and false here, then the count
        // and the entries, then false for the observer group.
        buffer.writeBoolean(value.matchId != null);
        if (value.matchId != null) {
            buffer.writeUUID(value.matchId);
            buffer.writeIdentifier(value.dimension);
        }
        buffer.writeVarInt(value.players.size());
        value.players.forEach((id, presence) -> {
            buffer.writeUUID(id);
            buffer.writeEnum(presence);
        });
        buffer.writeBoolean(value.localObserverMode != null);
        if (value.localObserverMode != null) {
            buffer.writeEnum(value.localObserverMode);
            buffer.writeUUID(value.observerSessionId);
        }
    }
}
