/*
 * Carries one match id under the "session_ended" type id.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SessionEndedPayload(UUID matchId) implements CustomPacketPayload {
    public static final Type<SessionEndedPayload> TYPE = new Type<>(Veiled.id("session_ended"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SessionEndedPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            SessionEndedPayload::matchId,
            SessionEndedPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
