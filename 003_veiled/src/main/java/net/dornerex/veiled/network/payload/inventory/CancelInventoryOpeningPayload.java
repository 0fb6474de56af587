/*
 * Asks to cancel an inventory opening, identified by nonce and operation ID, for the menu given by
 * an InventoryMenuKey. The composite codec encodes the two UUIDs and then the menu key in
 * declaration order. It passes the decoded values to the canonical constructor.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CancelInventoryOpeningPayload(UUID nonce, UUID operationId,
                                            InventoryMenuKey menu) implements CustomPacketPayload {
    public static final Type<CancelInventoryOpeningPayload> TYPE =
            new Type<>(Veiled.id("cancel_inventory_opening_v2"));
    /**
     * The menu key's own STREAM_CODEC decides its wire layout, so changing that codec changes this
     * payload's bytes too.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelInventoryOpeningPayload> CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CancelInventoryOpeningPayload::nonce,
                    UUIDUtil.STREAM_CODEC, CancelInventoryOpeningPayload::operationId,
                    InventoryMenuKey.STREAM_CODEC, CancelInventoryOpeningPayload::menu,
                    CancelInventoryOpeningPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
