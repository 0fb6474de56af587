/*
 * Tells the receiver that cartography for the given match cannot be supplied. The payload holds
 * only the match id, which is written and read as a single UUID with no other fields and no
 * validation.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyUnavailablePayload(UUID matchId) implements CustomPacketPayload {
    public static final Type<CartographyUnavailablePayload> TYPE = new Type<>(Veiled.id("cartography_unavailable"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyUnavailablePayload> CODEC =
            StreamCodec.of((buf, value) -> { buf.writeUUID(value.matchId); }, buf -> new CartographyUnavailablePayload(buf.readUUID()));
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
