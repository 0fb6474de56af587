/*
 * Asks to cancel a shop order identified by match, request and order UUIDs, with a hand-written
 * codec that writes each UUID as 16 raw bytes.
 */
package net.dornerex.veiled.network.payload.gameplay.shop;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CancelShopOrderPayload(UUID matchId, UUID requestId, UUID orderId)
        implements CustomPacketPayload {
    public static final Type<CancelShopOrderPayload> TYPE =
            new Type<>(Veiled.id("cancel_shop_order"));
    /**
     * The reader's constructor arguments are evaluated left to right, so the three readUUID calls
     * pair with matchId, requestId and orderId as the writer emits them; reordering either side
     * swaps the ids.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelShopOrderPayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeUUID(value.matchId());
                        buf.writeUUID(value.requestId());
                        buf.writeUUID(value.orderId());
                    },
                    buf ->
                            new CancelShopOrderPayload(
                                    buf.readUUID(), buf.readUUID(), buf.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
