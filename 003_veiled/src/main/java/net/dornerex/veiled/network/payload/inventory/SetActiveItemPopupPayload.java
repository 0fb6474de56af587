/*
 * Carries the item chosen for the popup, the menu key it applies to, the generation the sender
 * expects, the source slot, and nonce and operation IDs. The composite codec encodes the six
 * fields in record order.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Selects the item whose popup is shown in an open inventory menu, checked against the expected popup generation. */
public record SetActiveItemPopupPayload(
        UUID nonce,
        UUID operationId,
        InventoryMenuKey menu,
        long expectedGeneration,
        UUID itemId,
        int sourceMenuSlot) implements CustomPacketPayload {
    public static final Type<SetActiveItemPopupPayload> TYPE =
            new Type<>(Veiled.id("set_active_item_popup_v2"));
    /**
     * The menu key is decoded through its own codec, so a negative container ID fails here, while
     * expectedGeneration, itemId and sourceMenuSlot pass through unchecked. The three UUID fields
     * share a codec type, so their order in this list must match the constructor's parameters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetActiveItemPopupPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, SetActiveItemPopupPayload::nonce,
                    UUIDUtil.STREAM_CODEC, SetActiveItemPopupPayload::operationId,
                    InventoryMenuKey.STREAM_CODEC, SetActiveItemPopupPayload::menu,
                    ByteBufCodecs.VAR_LONG, SetActiveItemPopupPayload::expectedGeneration,
                    UUIDUtil.STREAM_CODEC, SetActiveItemPopupPayload::itemId,
                    ByteBufCodecs.VAR_INT, SetActiveItemPopupPayload::sourceMenuSlot,
                    SetActiveItemPopupPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
