/*
 * Starts a vanilla multiplayer connection, either to the configured public server address or to
 * one concrete endpoint. Both methods return silently when the client disallows multiplayer.
 */
package net.dornerex.veiled.client;

import java.net.InetSocketAddress;

import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class VeiledServerConnection {
    private VeiledServerConnection() {
    }

    public static void join(Screen parent) {
        var client = Minecraft.getInstance();
        if (!client.allowsMultiplayer()) {
            return;
        }
        String address = PrivateHosting.configuration().publicServerAddress();
        ServerData server = new ServerData("Veiled", address, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(parent, client, ServerAddress.parseString(address), server, false, null);
    }

    public static void joinEndpoint(Screen parent, String displayName, InetSocketAddress endpoint) {
        var client = Minecraft.getInstance();
        if (!client.allowsMultiplayer()) return;
        if (endpoint.isUnresolved() || endpoint.getPort() < 1 || endpoint.getAddress().isAnyLocalAddress()) {
            throw new IllegalArgumentException("A concrete game endpoint is required");
        }
        String literal = endpoint.getAddress().getHostAddress();
        String host = literal.contains(":") ? "[" + literal + "]" : literal;
        String address = host + ":" + endpoint.getPort();
        ServerData server = new ServerData(displayName, address, ServerData.Type.OTHER);
        ConnectScreen.startConnecting(parent, client, ServerAddress.parseString(address), server, false, null);
    }
}
