/*
 * Asks for an observer's inventory by sending four UUIDs: the room epoch, the match, the observer
 * session and the request. Each is written and read in declaration order. The compact constructor
 * rejects a null in any of them, so every instance the encoder sees has all four, and so does
 * every decoded payload.
 */
package net.dornerex.veiled.network.payload.observer;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestObserverInventoryPayload(
        UUID roomEpoch,
        UUID matchId,
        UUID observerSessionId,
        UUID requestId)
        implements CustomPacketPayload {

    public static final Type<RequestObserverInventoryPayload> TYPE =
            new Type<>(Veiled.id("request_observer_inventory"));

    /**
     * writeUUID writes two longs, so the payload body is always exactly 64 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestObserverInventoryPayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> {
                        buffer.writeUUID(value.roomEpoch());
                        buffer.writeUUID(value.matchId());
                        buffer.writeUUID(value.observerSessionId());
                        buffer.writeUUID(value.requestId());
                    },
                    buffer -> new RequestObserverInventoryPayload(
                            buffer.readUUID(),
                            buffer.readUUID(),
                            buffer.readUUID(),
                            buffer.readUUID()));

    /**
     * Each null check throws NullPointerException. This applies equally to local construction and
     * to the decoder, since the decoder goes through this constructor.
     */
    public RequestObserverInventoryPayload {
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(matchId);
        Objects.requireNonNull(observerSessionId);
        Objects.requireNonNull(requestId);
    }

    @Override
    public Type<RequestObserverInventoryPayload> type() {
        return TYPE;
    }
}
