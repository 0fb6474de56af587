/*
 * Carries a feedback translation key for one popup session of a container, tagged with a
 * generation. The codec writes all four fields in record order, with no presence flags.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Popup feedback message, given as a translation key, for a popup session of a container. */
public record ItemPopupFeedbackPayload(int containerId, UUID popupSessionId, long generation, String translationKey)
        implements CustomPacketPayload {
    public static final Type<ItemPopupFeedbackPayload> TYPE = new Type<>(Veiled.id("item_popup_feedback"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemPopupFeedbackPayload> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeVarInt(value.containerId());
                buffer.writeUUID(value.popupSessionId());
                buffer.writeVarLong(value.generation());
                // writeUtf throws when the key is longer than 128 characters, and readUtf(128)
                // applies the same cap when decoding. The generation travels as a VarLong.
                buffer.writeUtf(value.translationKey(), 128);
            },
            buffer -> new ItemPopupFeedbackPayload(
                    buffer.readVarInt(),
                    buffer.readUUID(),
                    buffer.readVarLong(),
                    buffer.readUtf(128)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
