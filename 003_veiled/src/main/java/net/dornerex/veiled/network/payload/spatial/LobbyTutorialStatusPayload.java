/*
 * Reports the tutorial's state for a context and sequence as a custom payload, encoded with a UUID
 * codec, a varlong codec and an ordinal-based codec for Status.
 */
package net.dornerex.veiled.network.payload.spatial;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyTutorialStatusPayload(
        UUID contextId,
        long sequence,
        Status status
) implements CustomPacketPayload {
    public static final Type<LobbyTutorialStatusPayload> TYPE =
            new Type<>(Veiled.id("lobby_tutorial_status_v2"));
    /**
     * Field order here is the wire order; the status travels as its ordinal through writeEnum and
     * readEnum.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyTutorialStatusPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, LobbyTutorialStatusPayload::contextId,
                    ByteBufCodecs.VAR_LONG, LobbyTutorialStatusPayload::sequence,
                    StreamCodec.of(RegistryFriendlyByteBuf::writeEnum,
                            buf -> buf.readEnum(Status.class)),
                    LobbyTutorialStatusPayload::status,
                    LobbyTutorialStatusPayload::new);

    /**
     * Because ordinals are sent, ACTIVE goes out as 3; inserting a constant before it would shift
     * every later status the other side decodes.
     */
    public enum Status {
        UNAVAILABLE,
        AVAILABLE,
        WRITING,
        ACTIVE,
        RESUMABLE,
        PAUSED,
        UNSUPPORTED,
        COMPLETED,
        SKIPPED,
        LOADING,
        STORAGE_UNAVAILABLE,
        INVALID_CHECKPOINT
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
