/*
 * Carries a shop event notice for a match: a definition id, an event name and an integer amount,
 * written by a hand-written codec in field order.
 */
package net.dornerex.veiled.network.payload.gameplay.shop;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ShopNotificationPayload(UUID matchId, String definitionId, String event, int amount)
        implements CustomPacketPayload {
    public static final Type<ShopNotificationPayload> TYPE =
            new Type<>(Veiled.id("shop_notification"));
    /**
     * The limits differ per string, 128 characters for definitionId and 64 for event. The reader
     * must use the same limits, or readUtf rejects otherwise valid data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopNotificationPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId());
                buf.writeUtf(value.definitionId(), 128);
                buf.writeUtf(value.event(), 64);
                buf.writeVarInt(value.amount());
            }, buf -> new ShopNotificationPayload(buf.readUUID(), buf.readUtf(128),
                    buf.readUtf(64), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
