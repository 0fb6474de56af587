/*
 * Sends one tutorial action for a context and sequence, built with StreamCodec.composite from a
 * UUID codec, a varlong codec and an enum codec for Action.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyTutorialActionPayload(UUID contextId, long sequence, Action action)
        implements CustomPacketPayload {
    public static final Type<LobbyTutorialActionPayload> TYPE =
            new Type<>(Veiled.id("lobby_tutorial_action_v1"));
    /**
     * composite writes the three fields in the listed order and rebuilds through the constructor;
     * writeEnum sends the constant's ordinal, so reordering Action changes what existing values
     * mean on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyTutorialActionPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, LobbyTutorialActionPayload::contextId,
                    ByteBufCodecs.VAR_LONG, LobbyTutorialActionPayload::sequence,
                    StreamCodec.of(RegistryFriendlyByteBuf::writeEnum,
                            buffer -> buffer.readEnum(Action.class)),
                    LobbyTutorialActionPayload::action,
                    LobbyTutorialActionPayload::new);

    /**
     * Add new actions only at the end so existing ordinals keep their meaning.
     */
    public enum Action { START, RESUME, PAUSE, SKIP, REPLAY }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
