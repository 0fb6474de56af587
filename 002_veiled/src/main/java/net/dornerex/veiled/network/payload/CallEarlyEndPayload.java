/*
 * Calls for an early end of one match, carrying only that match's UUID. The id travels as text
 * through STRING_UTF8 and is parsed back with UUID.fromString, which throws on malformed text, so
 * a bad id fails decoding.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Calls for an early end of the given match. */
public record CallEarlyEndPayload(UUID matchId) implements CustomPacketPayload {

    public static final Type<CallEarlyEndPayload> TYPE =
        new Type<>(Veiled.id("call_early_end"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CallEarlyEndPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            CallEarlyEndPayload::matchId,
            CallEarlyEndPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
