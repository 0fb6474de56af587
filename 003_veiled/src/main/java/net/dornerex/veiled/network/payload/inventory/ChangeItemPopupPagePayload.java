/*
 * Requests a page change in an item popup, naming the popup by session ID and generation within a
 * given inventory menu. The composite codec writes, in order, the nonce, the operation ID, the
 * menu key, the session ID, the generation as a VarLong and the page as a VarInt.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChangeItemPopupPagePayload(UUID nonce, UUID operationId, InventoryMenuKey menu,
        UUID popupSessionId, long generation, int page) implements CustomPacketPayload {
    public static final Type<ChangeItemPopupPagePayload> TYPE =
            new Type<>(Veiled.id("change_item_popup_page_v2"));
    /**
     * VarLong and VarInt use fewer bytes for small non-negative numbers. A negative generation or
     * page can still be encoded but always takes the maximum width: ten bytes for a VarLong and
     * five for a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChangeItemPopupPagePayload> CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, ChangeItemPopupPagePayload::nonce,
                    UUIDUtil.STREAM_CODEC, ChangeItemPopupPagePayload::operationId,
                    InventoryMenuKey.STREAM_CODEC, ChangeItemPopupPagePayload::menu,
                    UUIDUtil.STREAM_CODEC, ChangeItemPopupPagePayload::popupSessionId,
                    ByteBufCodecs.VAR_LONG, ChangeItemPopupPagePayload::generation,
                    ByteBufCodecs.VAR_INT, ChangeItemPopupPagePayload::page,
                    ChangeItemPopupPagePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
