/*
 * Cancels an item throw named by nonce, operation ID, match ID and token. The fields are written
 * in that order, with the token as a fixed eight-byte long, and decoding hands them to the
 * constructor in the same order.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CancelItemThrowPayload(UUID nonce, UUID operationId, UUID matchId,
        long token) implements CustomPacketPayload {
    public static final Type<CancelItemThrowPayload> TYPE = new Type<>(Veiled.id("cancel_item_throw"));
    /**
     * The first four fields and their codecs are the same as in the begin and finish throw
     * payloads, so all three share the same leading wire layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelItemThrowPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, CancelItemThrowPayload::nonce,
            UUIDUtil.STREAM_CODEC, CancelItemThrowPayload::operationId,
            UUIDUtil.STREAM_CODEC, CancelItemThrowPayload::matchId,
            ByteBufCodecs.LONG, CancelItemThrowPayload::token,
            CancelItemThrowPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
