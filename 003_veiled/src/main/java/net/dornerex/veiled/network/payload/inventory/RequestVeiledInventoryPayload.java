/*
 * Asks to open the veiled inventory for a match. The codec writes the nonce, match ID and request
 * ID in that order as 16-byte UUIDs, giving a fixed 48-byte body.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Requests opening the veiled inventory for a match. The nonce and request ID identify
 * this request.
 */
public record RequestVeiledInventoryPayload(UUID nonce, UUID matchId, UUID requestId)
        implements CustomPacketPayload {
    public static final Type<RequestVeiledInventoryPayload> TYPE =
            new Type<>(Veiled.id("request_inventory_v2"));
    /**
     * The composite decodes by calling the canonical constructor with the three UUIDs in the
     * listed order. Because all three share a type, swapping two codec lines would swap those IDs
     * on decode without any error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestVeiledInventoryPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, RequestVeiledInventoryPayload::nonce,
                    UUIDUtil.STREAM_CODEC, RequestVeiledInventoryPayload::matchId,
                    UUIDUtil.STREAM_CODEC, RequestVeiledInventoryPayload::requestId,
                    RequestVeiledInventoryPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
