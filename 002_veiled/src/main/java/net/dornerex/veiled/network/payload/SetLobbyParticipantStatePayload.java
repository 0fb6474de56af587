/*
 * Carries a player id and a JoinState under the "set_lobby_participant_state" type id. The
 * hand-written codec writes the UUID as its two 64-bit halves and the state as a varint ordinal.
 * The reader takes them in that same order.
 */
package net.dornerex.veiled.network.payload;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.JoinState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SetLobbyParticipantStatePayload(UUID playerId, JoinState state) implements CustomPacketPayload {
    public static final Type<SetLobbyParticipantStatePayload> TYPE = new Type<>(Veiled.id("set_lobby_participant_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetLobbyParticipantStatePayload> CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeUUID(value.playerId());
                // Because the state travels as an ordinal, reordering or inserting JoinState
                // constants changes what existing values decode to.
                buf.writeEnum(value.state());
            },
            buf -> new SetLobbyParticipantStatePayload(buf.readUUID(), buf.readEnum(JoinState.class))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
