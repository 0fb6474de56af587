// Stand-in for Minecraft's ServerCommonPacketListenerImpl (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;

/** The server's side of a connection after login: sends packets and disconnects. */
public class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    /** Tells the client why, then closes the connection. */
    public void disconnect(Component reason) {
        send(new ClientboundDisconnectPacket(reason));
        connection.disconnect(reason);
        onDisconnect(new DisconnectionDetails(reason));
    }

    public void onDisconnect(DisconnectionDetails details) {
    }
}
