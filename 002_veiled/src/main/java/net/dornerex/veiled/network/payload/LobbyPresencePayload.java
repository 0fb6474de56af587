/*
 * Reports how many players are waiting in the lobby as a single integer.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyPresencePayload(int waitingPlayers) implements CustomPacketPayload {
    public static final Type<LobbyPresencePayload> TYPE = new Type<>(Veiled.id("lobby_presence"));
    /**
     * The count is written as a var-int, so small counts such as 3 take one byte. A negative count
     * would still encode, but would take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyPresencePayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT,
        LobbyPresencePayload::waitingPlayers,
        LobbyPresencePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
