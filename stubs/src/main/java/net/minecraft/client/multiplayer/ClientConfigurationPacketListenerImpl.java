// Stand-in for the Minecraft client's ClientConfigurationPacketListenerImpl (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;

/** The client's side of a connection during configuration. */
public class ClientConfigurationPacketListenerImpl {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** The server ends the connection; the reason is shown. */
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        connection.disconnect(packet.reason());
    }
}
