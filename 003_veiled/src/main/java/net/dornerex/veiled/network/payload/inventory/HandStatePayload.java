/*
 * Reports a player's HandState, sending both fields as UTF-8 strings rather than in binary form.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HandStatePayload(UUID playerId, HandState state) implements CustomPacketPayload {
    public static final Type<HandStatePayload> TYPE = new Type<>(Veiled.id("hand_state"));
    /**
     * The UUID is sent as its text form and the state as its enum name. Decoding throws if the
     * text is not a valid UUID or names no HandState constant, so renaming a constant changes
     * which names are accepted.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HandStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString), HandStatePayload::playerId,
            ByteBufCodecs.STRING_UTF8.map(HandState::valueOf, Enum::name), HandStatePayload::state,
            HandStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
