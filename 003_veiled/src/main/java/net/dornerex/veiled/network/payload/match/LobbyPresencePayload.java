/*
 * Sends a single waiting-player count under the lobby_presence id. The composite codec rebuilds
 * the record through its canonical constructor.
 */
package net.dornerex.veiled.network.payload.match;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyPresencePayload(int waitingPlayers) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LobbyPresencePayload> TYPE = new CustomPacketPayload.Type<>(Veiled.id("lobby_presence"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyPresencePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, LobbyPresencePayload::waitingPlayers,
                    LobbyPresencePayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
