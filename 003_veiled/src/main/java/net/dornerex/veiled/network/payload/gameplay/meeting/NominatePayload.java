/*
 * Carries a nomination request: a gameplay request header followed by the match id and the
 * nominee's UUID, built and read back by one composed stream codec.
 */
package net.dornerex.veiled.network.payload.gameplay.meeting;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.gameplay.action.GameplayRequestHeader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NominatePayload(GameplayRequestHeader header, UUID matchId, UUID nominee)
        implements CustomPacketPayload {

    public static final Type<NominatePayload> TYPE = new Type<>(Veiled.id("nominate"));

    /**
     * Fields are written and read in the order listed here. Each UUID travels as its 36-character
     * text form, and UUID.fromString throws IllegalArgumentException on malformed text.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NominatePayload> CODEC = StreamCodec.composite(
            GameplayRequestHeader.CODEC,
            NominatePayload::header,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            NominatePayload::matchId,
            ByteBufCodecs.STRING_UTF8.map(UUID::fromString, UUID::toString),
            NominatePayload::nominee,
            NominatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
