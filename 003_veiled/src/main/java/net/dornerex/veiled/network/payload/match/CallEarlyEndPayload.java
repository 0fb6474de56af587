/*
 * Network payload that pairs the shared gameplay request header with a match id, registered under
 * the call_early_end id. The composite codec writes the header first and then the id, and decodes
 * them in that same order.
 */
package net.dornerex.veiled.network.payload.match;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestHeader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CallEarlyEndPayload(
        GameplayRequestHeader header,
        UUID matchId
) implements CustomPacketPayload {
    public static final Type<CallEarlyEndPayload> TYPE =
            new Type<>(Veiled.id("call_early_end"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CallEarlyEndPayload> CODEC =
            StreamCodec.composite(
                    GameplayRequestHeader.CODEC,
                    CallEarlyEndPayload::header,
                    ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
                    CallEarlyEndPayload::matchId,
                    CallEarlyEndPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
