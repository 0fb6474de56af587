/*
 * Reports the outcome of a shop purchase or cancellation: the match and request UUIDs, the action,
 * a result code, an optional order id and a balance. The enums travel as constant names and the
 * order id behind a presence flag, and the reader mirrors the writer field by field.
 */
package net.dornerex.veiled.network.payload.gameplay.shop;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ShopOrderResultPayload(
        UUID matchId, UUID requestId, ShopAction action, ShopResultCode code,
        UUID orderId, int balance)
        implements CustomPacketPayload {
    public static final Type<ShopOrderResultPayload> TYPE =
            new Type<>(Veiled.id("shop_order_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopOrderResultPayload> CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeUUID(value.matchId());
                        buf.writeUUID(value.requestId());
                        buf.writeUtf(value.action().name(), 64);
                        buf.writeUtf(value.code().name(), 64);
                        // A null orderId is encoded as a single false flag with no UUID after it,
                        // so the reader yields null again.
                        buf.writeBoolean(value.orderId() != null);
                        if (value.orderId() != null) {
                            buf.writeUUID(value.orderId());
                        }
                        buf.writeVarInt(value.balance());
                    },
                    buf -> {
                        UUID matchId = buf.readUUID();
                        UUID requestId = buf.readUUID();
                        final ShopAction action;
                        final ShopResultCode code;
                        // An unknown enum name from valueOf is rewrapped with a shop-specific
                        // message, and renaming an enum constant breaks decoding of the old name.
                        try {
                            action = ShopAction.valueOf(buf.readUtf(64));
                            code = ShopResultCode.valueOf(buf.readUtf(64));
                        } catch (IllegalArgumentException invalid) {
                            throw new IllegalArgumentException(
                                    "Invalid shop result identifier", invalid);
                        }
                        UUID orderId = buf.readBoolean() ? buf.readUUID() : null;
                        // balance is read here, after the optional order id, matching the writer,
                        // which places it last.
                        return new ShopOrderResultPayload(matchId, requestId, action, code,
                                orderId, buf.readVarInt());
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
