// Stand-in for Minecraft's ServerLoginPacketListenerImpl (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.SessionService;
import com.mojang.authlib.services.ProfileResult;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.MinecraftServer;

/**
 * The login phase of a connection: the client names its account, the account is verified
 * (online mode) or derived from the name (offline), then the configuration phase begins.
 */
public class ServerLoginPacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;
    private final String serverId = Long.toHexString(System.nanoTime());
    private volatile String requestedUsername;
    private volatile ServerConfigurationPacketListenerImpl configuration;

    public ServerLoginPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /** The client's hello: the singleplayer owner logs in directly, others are authenticated or derived offline. */
    public void handleHello(ServerboundHelloPacket packet) {
        requestedUsername = packet.name();
        GameProfile singleplayer = server.getSingleplayerProfile();
        if (singleplayer != null && packet.name().equalsIgnoreCase(singleplayer.name())) {
            verifyLoginAndFinishConnectionSetup(singleplayer);
        } else if (server.usesAuthentication() && !connection.isMemoryConnection()) {
            startAuthentication();
        } else {
            verifyLoginAndFinishConnectionSetup(UUIDUtil.createOfflineProfile(packet.name()));
        }
    }

    /** Asks the session service, on its own thread, whether the account joined this server. */
    private void startAuthentication() {
        Thread authenticator = new Thread("User Authenticator") {
            @Override
            public void run() {
                String name = requestedUsername;
                SessionService sessions = server.services().sessionService();
                ProfileResult result = sessions == null ? null : sessions.hasJoinedServer(name, serverId, address());
                if (result != null) {
                    server.execute(() -> verifyLoginAndFinishConnectionSetup(result.profile()));
                } else if (server.isSingleplayer()) {
                    server.execute(() -> verifyLoginAndFinishConnectionSetup(UUIDUtil.createOfflineProfile(name)));
                } else {
                    server.execute(() -> disconnect(Component.translatable("multiplayer.disconnect.unverified_username")));
                }
            }
        };
        authenticator.setDaemon(true);
        authenticator.start();
    }

    private InetAddress address() {
        SocketAddress remote = connection.getRemoteAddress();
        return remote instanceof InetSocketAddress inet ? inet.getAddress() : null;
    }

    /** The account is settled: the connection moves on to configuration. */
    public void verifyLoginAndFinishConnectionSetup(GameProfile profile) {
        if (!connection.isConnected()) return;
        configuration = new ServerConfigurationPacketListenerImpl(server, connection, CommonListenerCookie.createInitial(profile));
    }

    /** The configuration listener the login handed on to, once verified. */
    public ServerConfigurationPacketListenerImpl configuration() {
        return configuration;
    }

    public void disconnect(Component reason) {
        connection.send(new ClientboundDisconnectPacket(reason));
        connection.disconnect(reason);
    }

    public void onDisconnect(DisconnectionDetails details) {
    }
}
