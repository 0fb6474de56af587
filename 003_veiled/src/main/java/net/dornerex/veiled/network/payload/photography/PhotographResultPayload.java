/*
 * Reports a photograph outcome for an exposure in a match together with a text message, encoded as
 * two UUIDs, an enum and a string.
 */
package net.dornerex.veiled.network.payload.photography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PhotographResultPayload(UUID matchId, UUID exposureId,
                                      PhotographOutcome outcome,
                                      String message) implements CustomPacketPayload {
    public static final Type<PhotographResultPayload> TYPE =
            new Type<>(Veiled.id("photograph_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotographResultPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                buf.writeUUID(value.exposureId());
                // writeEnum sends the constant's ordinal as a VarInt, and readEnum maps it back
                // through PhotographOutcome, so both ends need the same constant order.
                buf.writeEnum(value.outcome());
                // The message is capped at 256 on both the write and the read side.
                buf.writeUtf(value.message(), 256);
            }, buf -> new PhotographResultPayload(buf.readUUID(), buf.readUUID(),
                    buf.readEnum(PhotographOutcome.class), buf.readUtf(256)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
