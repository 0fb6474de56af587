/*
 * Carries one lobby admin action to be applied under an operation id, along with the token the
 * sender expects the lobby to hold. Token and action encoding is delegated to
 * LobbyStatusViewCodec, and the fields travel in the order operation id, token, action. Because
 * decoding builds the record through its constructor, a packet that yields a null field is
 * rejected.
 */
package net.dornerex.veiled.network.payload.setup.room;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.setup.LobbyStatusViewCodec;
import net.dornerex.veiled.network.view.setup.room.LobbyActionToken;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminAction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyActionPayload(UUID operationId, LobbyActionToken expected,
        LobbyAdminAction action) implements CustomPacketPayload {
    public static final Type<LobbyActionPayload> TYPE =
            new Type<>(Veiled.id("lobby_action_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyActionPayload> CODEC =
            StreamCodec.of(
                    (buf, request) -> {
                        buf.writeUUID(request.operationId());
                        LobbyStatusViewCodec.writeToken(buf, request.expected());
                        // The action method is overloaded: called with a value it writes, and
                        // called with only the buffer it reads. This line and the reader must keep
                        // the same position in the sequence.
                        LobbyStatusViewCodec.action(buf, request.action());
                    },
                    buf -> new LobbyActionPayload(
                            buf.readUUID(), LobbyStatusViewCodec.readToken(buf),
                            LobbyStatusViewCodec.action(buf)));

    /**
     * All three fields are required. A null fails here on both construction and decode.
     */
    public LobbyActionPayload {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(expected);
        Objects.requireNonNull(action);
    }

    @Override
    public Type<LobbyActionPayload> type() { return TYPE; }
}
