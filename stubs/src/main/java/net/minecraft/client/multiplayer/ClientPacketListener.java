// Stand-in for the Minecraft client's ClientPacketListener (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.world.phys.Vec3;

/** The client's side of a game connection: its players list and the local player's moves. */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Sends a packet to the server. */
    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Sends a chat line to the server, unless a mod's allow-chat callback holds it back. */
    public void sendChat(String message) {
        if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) send(new ServerboundChatPacket(message));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return List.copyOf(playerInfoMap.values());
    }

    /** A player joined the server's list. */
    public void handlePlayerInfoUpdate(GameProfile profile) {
        playerInfoMap.put(profile.id(), new PlayerInfo(profile));
    }

    /** A player left the server's list. */
    public void handlePlayerInfoRemove(UUID id) {
        playerInfoMap.remove(id);
    }

    /** The server placed the local player. */
    public void handleMovePlayer(Vec3 position, float yRot, float xRot) {
        if (minecraft.player != null) minecraft.player.absSnapTo(position.x, position.y, position.z, yRot, xRot);
    }
}
