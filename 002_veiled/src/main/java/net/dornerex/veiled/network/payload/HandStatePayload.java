/*
 * Carries one player's hand state as a custom packet payload, with both fields sent as UTF-8
 * strings through a composite codec.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.meeting.HandState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HandStatePayload(UUID playerId, HandState state) implements CustomPacketPayload {
    public static final Type<HandStatePayload> TYPE = new Type<>(Veiled.id("hand_state"));
    /**
     * The UUID travels in its text form and is parsed back with UUID.fromString. The state travels
     * by constant name and is parsed back with HandState.valueOf, which throws on an unknown name.
     * Renaming a HandState constant therefore breaks decoding of the old name.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HandStatePayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
        HandStatePayload::playerId,
        ByteBufCodecs.STRING_UTF8.map(HandState::valueOf, Enum::name),
        HandStatePayload::state,
        HandStatePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
