/*
 * Reports the status of a lobby action, keyed by the operation id and the room epoch it ran in.
 * The nested Acknowledge carries the same two ids back to confirm the result was received. Status
 * encoding is delegated to LobbyStatusViewCodec rather than written as an enum, so its wire form
 * is defined there and not by constant order alone. The outer record's constructor requires all
 * fields to be non-null.
 */
package net.dornerex.veiled.network.payload.setup.room;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.setup.LobbyStatusViewCodec;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyActionResultPayload(UUID operationId, UUID roomEpoch, Status status)
        implements CustomPacketPayload {
    public static final Type<LobbyActionResultPayload> TYPE =
            new Type<>(Veiled.id("lobby_action_result_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyActionResultPayload> CODEC =
            StreamCodec.of(
                    (buf, result) -> {
                        buf.writeUUID(result.operationId());
                        buf.writeUUID(result.roomEpoch());
                        // The result overload with a status writes it, and the buffer-only
                        // overload in the reader decodes it.
                        LobbyStatusViewCodec.result(buf, result.status());
                    },
                    buf -> new LobbyActionResultPayload(
                            buf.readUUID(), buf.readUUID(), LobbyStatusViewCodec.result(buf)));

    public LobbyActionResultPayload {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(status);
    }

    @Override public Type<LobbyActionResultPayload> type() { return TYPE; }

    /** Acknowledgement of an action result for an operation in a room epoch. */
    public record Acknowledge(UUID operationId, UUID roomEpoch) implements CustomPacketPayload {
        public static final Type<Acknowledge> TYPE =
                new Type<>(Veiled.id("lobby_action_acknowledge_v1"));
        /**
         * composite encodes operationId and then roomEpoch, and decodes them in that same order
         * into the canonical constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Acknowledge> CODEC =
                StreamCodec.composite(
                        UUIDUtil.STREAM_CODEC, Acknowledge::operationId,
                        UUIDUtil.STREAM_CODEC, Acknowledge::roomEpoch,
                        Acknowledge::new);

        @Override public Type<Acknowledge> type() { return TYPE; }
    }

    public enum Status { ACCEPTED, STALE_CONTEXT, UNAVAILABLE, FORBIDDEN, BUSY }
}
