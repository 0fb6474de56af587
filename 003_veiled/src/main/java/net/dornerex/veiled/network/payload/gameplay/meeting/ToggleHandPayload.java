/*
 * Carries a gesture request made of a gameplay request header and a HandState value, encoded in
 * that order by one composed stream codec.
 */
package net.dornerex.veiled.network.payload.gameplay.meeting;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestHeader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ToggleHandPayload(GameplayRequestHeader header, HandState gesture) implements CustomPacketPayload {

    public static final Type<ToggleHandPayload> TYPE = new Type<>(Veiled.id("toggle_hand"));

    /**
     * The gesture travels as its enum constant name, so renaming a HandState constant breaks
     * decoding of that name, and an unknown name makes HandState.valueOf throw
     * IllegalArgumentException.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleHandPayload> CODEC = StreamCodec.composite(
            GameplayRequestHeader.CODEC,
            ToggleHandPayload::header,
            ByteBufCodecs.STRING_UTF8.map(HandState::valueOf, HandState::name),
            ToggleHandPayload::gesture,
            ToggleHandPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
