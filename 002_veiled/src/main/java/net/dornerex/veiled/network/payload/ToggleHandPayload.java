/*
 * Carries one HandState under the "toggle_hand" type id, encoded as the constant's name string.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.meeting.HandState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ToggleHandPayload(HandState gesture) implements CustomPacketPayload {
    /**
     * The no-argument form sends HandState.UP.
     */
    public ToggleHandPayload() { this(HandState.UP); }
    public static final Type<ToggleHandPayload> TYPE = new Type<>(Veiled.id("toggle_hand"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleHandPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.map(HandState::valueOf, HandState::name),
            ToggleHandPayload::gesture, ToggleHandPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
