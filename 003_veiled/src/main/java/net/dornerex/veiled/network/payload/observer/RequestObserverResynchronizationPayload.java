/*
 * Requests a resynchronization for an observer, identified by room epoch, match and observer
 * session. These three UUIDs are written and read in declaration order. Unlike the inventory
 * request, it carries no request id, so the body is a fixed 48 bytes.
 */
package net.dornerex.veiled.network.payload.observer;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestObserverResynchronizationPayload(
        UUID roomEpoch,
        UUID matchId,
        UUID observerSessionId)
        implements CustomPacketPayload {

    public static final Type<RequestObserverResynchronizationPayload> TYPE =
            new Type<>(Veiled.id("observer_resynchronize"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestObserverResynchronizationPayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> {
                        buffer.writeUUID(value.roomEpoch());
                        buffer.writeUUID(value.matchId());
                        buffer.writeUUID(value.observerSessionId());
                    },
                    buffer -> new RequestObserverResynchronizationPayload(
                            buffer.readUUID(),
                            buffer.readUUID(),
                            buffer.readUUID()));

    /**
     * Rejects a null in any of the three UUIDs with NullPointerException. Because the decoder
     * builds the record through this constructor, the check also applies to decoded payloads.
     */
    public RequestObserverResynchronizationPayload {
        Objects.requireNonNull(roomEpoch);
        Objects.requireNonNull(matchId);
        Objects.requireNonNull(observerSessionId);
    }

    @Override
    public Type<RequestObserverResynchronizationPayload> type() {
        return TYPE;
    }
}
