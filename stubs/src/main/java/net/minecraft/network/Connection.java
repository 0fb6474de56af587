// Stand-in for Minecraft's Connection (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * One game connection. There are no sockets: packets sent here go to the peer consumer (the other
 * side, in process), and a memory connection is one within the same game instance.
 */
public class Connection {
    private final SocketAddress address;
    private final boolean memory;
    private volatile Consumer<Packet<?>> peer = packet -> { };
    private volatile Consumer<DisconnectionDetails> onDisconnect = details -> { };
    private volatile boolean connected = true;

    public Connection(SocketAddress address, boolean memory) {
        this.address = address;
        this.memory = memory;
    }

    /** A connection from the given host name, as a remote client. */
    public static Connection remote(String host, int port) {
        return new Connection(InetSocketAddress.createUnresolved(host, port), false);
    }

    /** Where packets sent on this connection are delivered. */
    public void setPeer(Consumer<Packet<?>> peer) {
        this.peer = peer;
    }

    /** Told once when the connection closes. */
    public void setDisconnectListener(Consumer<DisconnectionDetails> listener) {
        this.onDisconnect = listener;
    }

    public void send(Packet<?> packet) {
        if (connected) peer.accept(packet);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isMemoryConnection() {
        return memory;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    public void disconnect(Component reason) {
        disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        if (!connected) return;
        connected = false;
        onDisconnect.accept(details);
    }

    /** A client starts logging in to a server for play. */
    public void initiateServerboundPlayConnection(String host, int port) {
        connected = true;
    }
}
