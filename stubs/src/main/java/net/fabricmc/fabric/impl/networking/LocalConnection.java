// Stand-in for Fabric API's connection plumbing (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * One player's connection inside this process. The server end is the player on a server; the far
 * end is either this process's client (its registered receivers run) or a client-less stand-in
 * player (a sink sees each payload). Every payload crossing it is written through its registered
 * codec into a netty buffer and read back on the other side.
 */
public final class LocalConnection {
    private static final Map<UUID, LocalConnection> BY_PLAYER = new ConcurrentHashMap<>();
    private static final Map<Object, LocalConnection> BY_LISTENER = new ConcurrentHashMap<>();
    private static volatile LocalConnection client;

    private final MinecraftServer server;
    private final UUID playerId;
    private final boolean clientEnd;
    private final Predicate<CustomPacketPayload.Type<?>> headlessReceives;
    private final Consumer<CustomPacketPayload> headlessSink;
    private final BiConsumer<CustomPacketPayload, Boolean> remoteServer;
    private volatile ClientConfigurationPacketListenerImpl clientConfigurationListener;
    private volatile ServerConfigurationPacketListenerImpl serverConfigurationListener;
    private volatile Consumer<Component> disconnectHandler = reason -> { };
    private volatile boolean open = true;

    private LocalConnection(MinecraftServer server, UUID playerId, boolean clientEnd,
            Predicate<CustomPacketPayload.Type<?>> headlessReceives, Consumer<CustomPacketPayload> headlessSink,
            BiConsumer<CustomPacketPayload, Boolean> remoteServer) {
        this.server = server;
        this.playerId = playerId;
        this.clientEnd = clientEnd;
        this.headlessReceives = headlessReceives;
        this.headlessSink = headlessSink;
        this.remoteServer = remoteServer;
    }

    /** Connects this process's client as the given player; the client's receivers get its payloads. */
    public static LocalConnection connectClient(MinecraftServer server, UUID playerId) {
        LocalConnection connection = new LocalConnection(server, playerId, true, null, null, null);
        BY_PLAYER.put(playerId, connection);
        client = connection;
        return connection;
    }

    /**
     * Connects this process's client to a server in another process: payloads for the server go,
     * after their codec, to the sink (with whether it is the play phase); the server given only
     * lends its registries.
     */
    public static LocalConnection connectRemoteClient(MinecraftServer server, UUID playerId,
            BiConsumer<CustomPacketPayload, Boolean> toServer) {
        LocalConnection connection = new LocalConnection(server, playerId, true, null, null, Objects.requireNonNull(toServer));
        client = connection;
        return connection;
    }

    /**
     * Connects a player that has no client in this process. It can receive the types the predicate
     * accepts, and the sink is handed each payload after it went through its codec.
     */
    public static LocalConnection connectHeadless(MinecraftServer server, UUID playerId,
            Predicate<CustomPacketPayload.Type<?>> receives, Consumer<CustomPacketPayload> sink) {
        LocalConnection connection = new LocalConnection(server, playerId, false,
                Objects.requireNonNull(receives), Objects.requireNonNull(sink), null);
        BY_PLAYER.put(playerId, connection);
        return connection;
    }

    /** The connection whose far end is this process's client, or null when it is not connected. */
    public static LocalConnection client() {
        LocalConnection current = client;
        return current != null && current.open ? current : null;
    }

    public static LocalConnection of(UUID playerId) {
        return BY_PLAYER.get(playerId);
    }

    /** The connection a server or client packet listener was bound to, or null. */
    public static LocalConnection ofListener(Object listener) {
        return BY_LISTENER.get(listener);
    }

    /** Binds the configuration-phase listeners of both ends to this connection. */
    public LocalConnection bindConfiguration(ServerConfigurationPacketListenerImpl serverListener,
            ClientConfigurationPacketListenerImpl clientListener) {
        this.serverConfigurationListener = serverListener;
        this.clientConfigurationListener = clientListener;
        if (serverListener != null) {
            BY_LISTENER.put(serverListener, this);
        }
        if (clientListener != null) {
            BY_LISTENER.put(clientListener, this);
        }
        return this;
    }

    /** Binds any further listener object (e.g. a play-phase handler) to this connection. */
    public LocalConnection bind(Object listener) {
        BY_LISTENER.put(listener, this);
        return this;
    }

    /** Called with the reason when either end closes the connection through a packet sender. */
    public LocalConnection onDisconnect(Consumer<Component> handler) {
        this.disconnectHandler = Objects.requireNonNull(handler);
        return this;
    }

    public void close(Component reason) {
        if (!open) {
            return;
        }
        open = false;
        BY_PLAYER.remove(playerId, this);
        BY_LISTENER.values().removeIf(connection -> connection == this);
        if (client == this) {
            client = null;
        }
        disconnectHandler.accept(reason);
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean isOpen() {
        return open;
    }

    public ClientConfigurationPacketListenerImpl clientConfigurationListener() {
        return clientConfigurationListener;
    }

    public ServerConfigurationPacketListenerImpl serverConfigurationListener() {
        return serverConfigurationListener;
    }

    public ServerPlayer player() {
        return server.getPlayerList().getPlayer(playerId);
    }

    /** Whether the far end declared a receiver for the type in the phase. */
    public boolean clientReceives(CustomPacketPayload.Type<?> type, boolean play) {
        if (!open) {
            return false;
        }
        if (!clientEnd) {
            return headlessReceives.test(type);
        }
        return play ? ClientPlayNetworking.hasReceiver(type) : ClientConfigurationNetworking.hasReceiver(type);
    }

    /** Whether the server declared a receiver for the type in the phase. */
    public boolean serverReceives(CustomPacketPayload.Type<?> type, boolean play) {
        return open && (play ? ServerPlayNetworking.hasReceiver(type) : ServerConfigurationNetworking.hasReceiver(type));
    }

    /** Play phase, server to far end. */
    public void sendToClient(CustomPacketPayload payload) {
        if (!open) {
            return;
        }
        CustomPacketPayload copy = roundTrip(PayloadTypeRegistry.clientboundPlay(), payload,
                buffer -> new net.minecraft.network.RegistryFriendlyByteBuf(buffer, server.registryAccess()));
        if (clientEnd) {
            ClientPlayNetworking.deliver(this, copy);
        } else {
            headlessSink.accept(copy);
        }
    }

    /** Play phase, far end to server. */
    public void sendToServer(CustomPacketPayload payload) {
        if (!open) {
            return;
        }
        CustomPacketPayload copy = roundTrip(PayloadTypeRegistry.serverboundPlay(), payload,
                buffer -> new net.minecraft.network.RegistryFriendlyByteBuf(buffer, server.registryAccess()));
        if (remoteServer != null) {
            remoteServer.accept(copy, true);
        } else {
            ServerPlayNetworking.deliver(this, copy);
        }
    }

    /** Configuration phase, server to far end. */
    public void sendConfigurationToClient(CustomPacketPayload payload) {
        if (!open) {
            return;
        }
        CustomPacketPayload copy = roundTrip(PayloadTypeRegistry.clientboundConfiguration(), payload, FriendlyByteBuf::new);
        if (clientEnd) {
            ClientConfigurationNetworking.deliver(this, copy);
        } else {
            headlessSink.accept(copy);
        }
    }

    /** Configuration phase, far end to server. */
    public void sendConfigurationToServer(CustomPacketPayload payload) {
        if (!open) {
            return;
        }
        CustomPacketPayload copy = roundTrip(PayloadTypeRegistry.serverboundConfiguration(), payload, FriendlyByteBuf::new);
        if (remoteServer != null) {
            remoteServer.accept(copy, false);
        } else {
            ServerConfigurationNetworking.deliver(this, copy);
        }
    }

    /** Sends a packet a configuration task handed to its sender; payload packets go to the far end. */
    public void sendConfigurationPacket(Packet<?> packet) {
        if (packet instanceof PayloadPacket(CustomPacketPayload payload)) {
            sendConfigurationToClient(payload);
        } else {
            throw new IllegalArgumentException("Unsupported configuration packet " + packet);
        }
    }

    /** The sender the server side replies through. */
    public PacketSender serverSender(boolean play) {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                if (play) {
                    sendToClient(payload);
                } else {
                    sendConfigurationToClient(payload);
                }
            }

            @Override
            public void disconnect(Component reason) {
                close(reason);
            }
        };
    }

    /** The sender the client side replies through. */
    public PacketSender clientSender(boolean play) {
        return new PacketSender() {
            @Override
            public void sendPacket(CustomPacketPayload payload) {
                if (play) {
                    sendToServer(payload);
                } else {
                    sendConfigurationToServer(payload);
                }
            }

            @Override
            public void disconnect(Component reason) {
                close(reason);
            }
        };
    }

    /** Writes the payload with its registered codec into a fresh buffer and reads a copy back. */
    private static <B extends FriendlyByteBuf> CustomPacketPayload roundTrip(PayloadTypeRegistry<B> registry,
            CustomPacketPayload payload, Function<ByteBuf, B> wrap) {
        StreamCodec<? super B, CustomPacketPayload> codec = codecOf(registry, payload.type());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for "
                    + registry);
        }
        B buffer = wrap.apply(Unpooled.buffer());
        try {
            codec.encode(buffer, payload);
            CustomPacketPayload copy = codec.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left "
                        + buffer.readableBytes() + " bytes unread");
            }
            return copy;
        } finally {
            buffer.release();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <B extends FriendlyByteBuf> StreamCodec<? super B, CustomPacketPayload> codecOf(
            PayloadTypeRegistry<B> registry, CustomPacketPayload.Type<?> type) {
        return (StreamCodec) registry.codec((CustomPacketPayload.Type) type);
    }
}
