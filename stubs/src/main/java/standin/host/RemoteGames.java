// Stand-in for the game's network connections between two runs (Minecraft's TCP game protocol; no registry serves it).
package standin.host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Game connections between runs of this host, over TCP on 127.0.0.1. The server end listens at a
 * published integrated server's port (a dedicated server: its port, else server.properties'
 * server-port); each accepted connection logs in through the server's login listener (the hello
 * with name and profile), then the host joins it as a player whose configuration and play run as
 * for any other. The client end connects when the connect screen opens and runs this run's client
 * over the connection through the same phases; its chat lines go to the server's chat handler. As
 * the game's server does, the server end sends a keep-alive every 15 seconds (by the clock, also
 * while the runs wait for typed lines), which the client answers at once, so that a relay between
 * them sees traffic both ways. A frame is an int length, a byte kind and the body: custom payloads
 * are written by their registered codecs, the few game messages in plain fields (texts as their
 * shown strings).
 */
final class RemoteGames {
    private static final int HELLO = 0, CONFIGURATION = 1, PLAY_PAYLOAD = 2, PLAY = 3, CHAT = 4, DISCONNECT = 5, PLAYER_INFO = 6,
            PLAYER_GONE = 7, KEEP_ALIVE = 8;

    private final Minecraft minecraft;
    private final Supplier<MinecraftServer> local;
    private final BiConsumer<String, Player> join;
    private final List<Player> players = new ArrayList<>();
    private ServerSocket listener;
    private MinecraftServer listening;
    private int refusedPort;
    private MinecraftServer configured;
    private int configuredPort;
    private Server joined;

    /** The host's client (or null), its current server, and how it joins a player that logged in. */
    RemoteGames(Minecraft minecraft, Supplier<MinecraftServer> local, BiConsumer<String, Player> join) {
        this.minecraft = minecraft;
        this.local = local;
        this.join = join;
    }

    // ---- server end ----

    /** Each tick (and with null once the server stops): listens while the server is open to others, and hands on logins. */
    void serve(MinecraftServer server) {
        int port = server == null ? -1 : server.isPublished() ? server.getPort() : server.isDedicatedServer() ? dedicatedPort(server) : -1;
        if (listener != null && (server != listening || listener.getLocalPort() != port)) {
            close(listener);
            listener = null;
        }
        if (listener == null && port > 0 && port != refusedPort) {
            try {
                listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                listening = server;
                ServerSocket accepting = listener;
                Thread.ofPlatform().daemon().name("Server connections " + port).start(() -> accept(accepting, server));
            } catch (IOException failure) {
                refusedPort = port;
                System.err.println("[host] cannot listen on 127.0.0.1:" + port + ": " + failure);
            }
        }
        for (Player player : List.copyOf(players)) {
            if (!player.joined && player.ended == null && player.login.configuration() != null) {
                player.joined = true;
                join.accept(player.configuration().getOwner().name(), player);
            }
        }
    }

    /**
     * At the start of each tick (and as the server stops), as the game's server notices a closed
     * connection on its tick: each player whose connection closed since is handed on to what it
     * closed in (the login, or the player the host joined).
     */
    void noticeClosed() {
        for (Player player : List.copyOf(players)) {
            if (player.ended == null) continue;
            players.remove(player);
            player.closed.accept(player.ended);
        }
    }

    /** A dedicated server's port (server.properties' server-port); there online-mode=false also lets unverified accounts in. */
    private int dedicatedPort(MinecraftServer server) {
        if (server == configured) return configuredPort;
        configured = server;
        if (ServerProperties.read(Path.of("")).getProperty("online-mode", "true").trim().equals("false")) server.setUsesAuthentication(false);
        configuredPort = server.getPort() > 0 ? server.getPort() : ServerProperties.port(Path.of(""));
        return configuredPort;
    }

    private void accept(ServerSocket accepting, MinecraftServer server) {
        while (!accepting.isClosed()) {
            try {
                Player player = new Player(server, accepting.accept());
                Thread.ofPlatform().daemon().name("Player connection " + player.socket.getRemoteSocketAddress()).start(player::read);
                Thread.ofPlatform().daemon().name("Keep-alive " + player.socket.getRemoteSocketAddress()).start(player::keepAlive);
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** A player whose client is in another run: the server's end of its socket. */
    final class Player {
        private final MinecraftServer server;
        private final Socket socket;
        private final Frames frames;
        final Connection connection;
        private ServerLoginPacketListenerImpl login;
        private final Set<String> receives = new HashSet<>();
        private volatile boolean playing;
        private boolean told;
        private volatile DisconnectionDetails ended;
        private boolean joined;
        /** Told, on the tick after, that the connection closed: the login listener, until the host joined the player. */
        Consumer<DisconnectionDetails> closed;

        private Player(MinecraftServer server, Socket socket) throws IOException {
            this.server = server;
            this.socket = socket;
            this.frames = new Frames(socket);
            this.connection = new Connection(socket.getRemoteSocketAddress(), false);
            connection.setPeer(this::send);
            connection.setDisconnectListener(details -> {
                ended = details;
                close(details.reason());
            });
        }

        /** The configuration listener the login handed on to. */
        ServerConfigurationPacketListenerImpl configuration() {
            return login.configuration();
        }

        /** Whether the client declared a receiver for the type. */
        boolean receives(CustomPacketPayload.Type<?> type) {
            return receives.contains(type.id().toString());
        }

        private void read() {
            try {
                while (true) {
                    DataInputStream in = frames.read();
                    int kind = in.readByte();
                    if (kind == HELLO) {
                        String name = in.readUTF();
                        UUID id = new UUID(in.readLong(), in.readLong());
                        for (int count = in.readInt(); count > 0; count--) receives.add(in.readUTF());
                        server.execute(() -> hello(name, id));
                    } else if (kind == CONFIGURATION || kind == PLAY_PAYLOAD) {
                        String type = in.readUTF();
                        byte[] body = in.readAllBytes();
                        server.execute(() -> payload(kind == PLAY_PAYLOAD, type, body));
                    } else if (kind == CHAT) {
                        String message = in.readUTF();
                        server.execute(() -> chat(message));
                    } else if (kind == DISCONNECT) {
                        String reason = in.readUTF();
                        server.execute(() -> connection.disconnect(Component.literal(reason)));
                        return;
                    }
                }
            } catch (IOException ended) {
                server.execute(() -> connection.disconnect(Component.translatable("multiplayer.disconnect.generic")));
            }
        }

        /** Every 15 seconds until the socket closes; the client's answer needs nothing more here. */
        private void keepAlive() {
            try {
                while (!socket.isClosed()) {
                    Thread.sleep(15_000L);
                    frames.send(KEEP_ALIVE, out -> out.writeLong(System.currentTimeMillis()));
                }
            } catch (InterruptedException stopped) {
                // the run ends
            }
        }

        private void hello(String name, UUID id) {
            if (!connection.isConnected() || login != null) return;
            login = new ServerLoginPacketListenerImpl(server, connection);
            closed = login::onDisconnect;
            players.add(this);
            login.handleHello(new ServerboundHelloPacket(name, id));
        }

        private void payload(boolean play, String type, byte[] body) {
            LocalConnection link = login == null || configuration() == null ? null : LocalConnection.of(configuration().getOwner().id());
            if (link == null || !connection.isConnected() || play != playing) return;
            CustomPacketPayload payload = play ? decode(PayloadTypeRegistry.serverboundPlay(), type, body, server)
                    : decode(PayloadTypeRegistry.serverboundConfiguration(), type, body, null);
            if (play) link.sendToServer(payload);
            else link.sendConfigurationToServer(payload);
        }

        /** A chat line the player typed, to the server's chat handler as a local player's (in play). */
        private void chat(String message) {
            if (playing && connection.isConnected()) configuration().spawnedPlayer().connection.handleChat(message);
        }

        /** A payload for the client, after it went through its codec on this side (play: once the player spawned). */
        void send(CustomPacketPayload payload) {
            if (configuration() != null && configuration().spawnedPlayer() != null) playing(configuration().spawnedPlayer());
            frames.send(playing ? PLAY_PAYLOAD : CONFIGURATION, out -> encode(playing ? PayloadTypeRegistry.clientboundPlay()
                    : PayloadTypeRegistry.clientboundConfiguration(), payload, out, playing ? server : null));
        }

        /** A game message for the client: the reason it is dropped, system chat and the action bar. */
        void send(Packet<?> packet) {
            if (packet instanceof ClientboundDisconnectPacket(Component reason)) {
                close(reason);
            } else if (packet instanceof ClientboundSystemChatPacket(Component content, boolean overlay)) {
                frames.send(CHAT, out -> { out.writeUTF(content.getString()); out.writeBoolean(overlay); });
            } else if (packet instanceof ClientboundSetActionBarTextPacket(Component text)) {
                frames.send(CHAT, out -> { out.writeUTF(text.getString()); out.writeBoolean(true); });
            }
        }

        /** Configuration ended: the client is told where its player is and who is on the server. */
        void playing(ServerPlayer player) {
            if (playing) return;
            playing = true;
            frames.send(PLAY, out -> {
                out.writeInt(player.getId());
                out.writeUTF(player.level().dimension().identifier().toString());
                out.writeDouble(player.getX());
                out.writeDouble(player.getY());
                out.writeDouble(player.getZ());
                out.writeFloat(player.getYRot());
                out.writeFloat(player.getXRot());
            });
            server.getPlayerList().getPlayers().forEach(other -> info(other.getGameProfile(), true));
        }

        /** Another player joined (or left) the server's list. */
        void info(GameProfile profile, boolean joined) {
            frames.send(joined ? PLAYER_INFO : PLAYER_GONE, out -> {
                out.writeLong(profile.id().getMostSignificantBits());
                out.writeLong(profile.id().getLeastSignificantBits());
                out.writeUTF(profile.name());
            });
        }

        /** Tells the client why (once) and closes the socket. */
        void close(Component reason) {
            if (!told) frames.send(DISCONNECT, out -> out.writeUTF(reason.getString()));
            told = true;
            RemoteGames.close(socket);
        }
    }

    // ---- client end ----

    /** The connect screen's connector: connects on a thread of its own, then logs in on the client's. */
    void connect(Minecraft client, ServerAddress address, Screen parent) {
        Thread.ofPlatform().daemon().name("Server connector").start(() -> {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address.host(), address.port()), 10_000);
                Server server = new Server(socket);
                client.execute(() -> server.login(address));
            } catch (IOException failure) {
                close(socket);
                client.execute(() -> { // as in the game, a connection the player cancelled fails unseen
                    if (client.gui.screen() instanceof ConnectScreen) client.gui.setScreen(new DisconnectedScreen(parent, Component.translatable("connect.failed"),
                            Component.literal(failure.getMessage() == null ? failure.toString() : failure.getMessage())));
                });
            }
        });
    }

    /** This run's client connected to a server in another run. */
    private final class Server {
        private final Socket socket;
        private final Frames frames;
        private final Connection connection;
        private final GameProfile profile = new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName());
        private LocalConnection link;
        private ClientConfigurationPacketListenerImpl configuration;
        private ClientPacketListener listener;
        private IntegratedServer own;
        private volatile boolean dropped, reading;
        private volatile Thread reader;
        private volatile DisconnectionDetails closing;

        Server(Socket socket) throws IOException {
            this.socket = socket;
            this.frames = new Frames(socket);
            this.connection = new Connection(socket.getRemoteSocketAddress(), false) {
                /** As on the game's network thread, what the server already sent is read before a close from another thread. */
                @Override
                public void disconnect(DisconnectionDetails details) {
                    if (Thread.currentThread() == reader || !unread()) super.disconnect(details);
                    else closing = details;
                }
            };
        }

        /** Whether the reader holds a frame, or bytes wait for it (read from the socket or not): claimed together, see read(). */
        private synchronized boolean unread() {
            try {
                return reading || frames.available() > 0;
            } catch (IOException closed) {
                return false;
            }
        }

        void login(ServerAddress address) {
            if (joined != null) joined.connection.disconnect(Component.translatable("multiplayer.disconnect.generic"));
            joined = this;
            connection.setDisconnectListener(this::ended);
            connection.setPeer(packet -> {
                if (packet instanceof ServerboundChatPacket(String message)) frames.send(CHAT, out -> out.writeUTF(message));
            });
            connection.initiateServerboundPlayConnection(address.host(), address.port());
            own = minecraft.getSingleplayerServer();
            minecraft.setSingleplayerServer(null);
            link = LocalConnection.connectRemoteClient(local.get(), profile.id(), (payload, play) -> frames.send(play ? PLAY_PAYLOAD : CONFIGURATION,
                    out -> encode(play ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.serverboundConfiguration(), payload, out,
                            play ? local.get() : null)));
            configuration = new ClientConfigurationPacketListenerImpl(minecraft, connection);
            link.bindConfiguration(null, configuration).onDisconnect(connection::disconnect);
            List<String> receivers = new ArrayList<>();
            PayloadTypeRegistry.clientboundConfiguration().types().stream().filter(ClientConfigurationNetworking::hasReceiver)
                    .forEach(type -> receivers.add(type.id().toString()));
            PayloadTypeRegistry.clientboundPlay().types().stream().filter(ClientPlayNetworking::hasReceiver)
                    .forEach(type -> receivers.add(type.id().toString()));
            frames.send(HELLO, out -> {
                out.writeUTF(profile.name());
                out.writeLong(profile.id().getMostSignificantBits());
                out.writeLong(profile.id().getLeastSignificantBits());
                out.writeInt(receivers.size());
                for (String id : receivers) out.writeUTF(id);
            });
            Thread.ofPlatform().daemon().name("Server connection").start(this::read);
        }

        private void read() {
            reader = Thread.currentThread();
            try {
                while (true) {
                    reading = false;
                    if (!frames.arrives()) {
                        if (closing == null) continue;
                        connection.disconnect(closing);
                        return;
                    }
                    DataInputStream in;
                    synchronized (this) {
                        in = frames.read();
                        reading = true;
                    }
                    int kind = in.readByte();
                    if (kind == DISCONNECT) {
                        // The reason the server gave is kept before the closing socket ends the connection with another.
                        dropped = true;
                        connection.disconnect(Component.literal(in.readUTF()));
                        return;
                    }
                    if (kind == KEEP_ALIVE) {
                        long id = in.readLong();
                        frames.send(KEEP_ALIVE, out -> out.writeLong(id));
                        continue;
                    }
                    byte[] body = in.readAllBytes();
                    minecraft.execute(() -> {
                        try {
                            if (joined == this && connection.isConnected()) handle(kind, new DataInputStream(new java.io.ByteArrayInputStream(body)));
                        } catch (IOException broken) {
                            connection.disconnect(Component.literal(broken.toString()));
                        }
                    });
                }
            } catch (IOException ended) {
                dropped = true;
                connection.disconnect(closing != null ? closing : new DisconnectionDetails(Component.translatable("disconnect.lost")));
            }
        }

        private void handle(int kind, DataInputStream in) throws IOException {
            if (kind == CONFIGURATION) {
                String type = in.readUTF();
                link.sendConfigurationToClient(decode(PayloadTypeRegistry.clientboundConfiguration(), type, in.readAllBytes(), null));
            } else if (kind == PLAY_PAYLOAD) {
                String type = in.readUTF();
                link.sendToClient(decode(PayloadTypeRegistry.clientboundPlay(), type, in.readAllBytes(), local.get()));
            } else if (kind == PLAY) {
                play(in);
            } else if (kind == CHAT) {
                Component text = Component.literal(in.readUTF());
                if (in.readBoolean()) minecraft.gui.setOverlayMessage(text);
                else minecraft.gui.addChatMessage(text);
            } else if ((kind == PLAYER_INFO || kind == PLAYER_GONE) && listener != null) {
                UUID id = new UUID(in.readLong(), in.readLong());
                if (kind == PLAYER_INFO) listener.handlePlayerInfoUpdate(new GameProfile(id, in.readUTF()));
                else listener.handlePlayerInfoRemove(id);
            }
        }

        /** Configuration ended: the client's level and player, where the server put it. */
        private void play(DataInputStream in) throws IOException {
            ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(configuration, minecraft);
            listener = new ClientPacketListener(minecraft, connection);
            link.bind(listener);
            int id = in.readInt();
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(in.readUTF()));
            LevelStem stem = local.get().registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                    .getValue(ResourceKey.create(Registries.LEVEL_STEM, dimension.identifier()));
            Holder<DimensionType> type = stem != null ? stem.type() : local.get().registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                    .getValue(LevelStem.OVERWORLD).type();
            minecraft.level = new ClientLevel(dimension, type);
            minecraft.player = new LocalPlayer(minecraft, minecraft.level, profile, listener);
            minecraft.player.setId(id);
            minecraft.player.absSnapTo(in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
            minecraft.level.addFreshEntity(minecraft.player);
            minecraft.gameMode = new MultiPlayerGameMode();
            minecraft.gui.setScreen(null);
            try {
                ClientManager.setClient(new ClientVoicechat());
                ClientManager.getClient().setConnected(true);
            } catch (Exception failure) {
                System.err.println("[host] voice chat did not connect: " + failure);
            }
        }

        /** The connection closed (by the server, lost, or left by the client). */
        private void ended(DisconnectionDetails details) {
            if (!minecraft.isSameThread()) {
                minecraft.execute(() -> ended(details));
                return;
            }
            if (!dropped) frames.send(DISCONNECT, out -> out.writeUTF(details.reason().getString()));
            close(socket);
            if (joined == this) joined = null;
            if (listener == null) ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(configuration, minecraft);
            link.close(details.reason());
            if (listener != null) {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, minecraft);
                ClientManager.setClient(null);
                minecraft.player = null;
                minecraft.level = null;
                minecraft.gameMode = null;
            }
            if (minecraft.getSingleplayerServer() == null && own == local.get()) minecraft.setSingleplayerServer(own);
            if (!(minecraft.gui.screen() instanceof net.minecraft.client.gui.screens.TitleScreen)) {
                minecraft.gui.setScreen(new DisconnectedScreen(new net.minecraft.client.gui.screens.TitleScreen(),
                        Component.translatable(listener == null ? "connect.failed" : "disconnect.lost"), details.reason()));
            }
        }
    }

    // ---- both ends ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void encode(PayloadTypeRegistry<?> registry, CustomPacketPayload payload,
            DataOutputStream out, MinecraftServer registries) throws IOException {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec) registry.codec((CustomPacketPayload.Type) payload.type());
        ByteBuf buffer = Unpooled.buffer();
        try {
            codec.encode(wrap(buffer, registries), payload);
            out.writeUTF(payload.type().id().toString());
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            out.write(bytes);
        } finally {
            buffer.release();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload decode(PayloadTypeRegistry<?> registry, String id, byte[] body, MinecraftServer registries) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec) registry.codec(new CustomPacketPayload.Type<>(Identifier.parse(id)));
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered for " + registry);
        ByteBuf buffer = Unpooled.wrappedBuffer(body);
        try {
            return codec.decode(wrap(buffer, registries));
        } finally {
            buffer.release();
        }
    }

    private static FriendlyByteBuf wrap(ByteBuf buffer, MinecraftServer registries) {
        return registries == null ? new FriendlyByteBuf(buffer) : new RegistryFriendlyByteBuf(buffer, registries.registryAccess());
    }

    private static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // already closed
        }
    }

    /** One socket's frames: an int length, then a byte kind and the body; sends are whole frames. */
    private static final class Frames {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;

        Frames(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
            this.out = socket.getOutputStream();
        }

        /** Whether a frame begins within 20 ms (its bytes stay to be read); the end of the stream throws. */
        boolean arrives() throws IOException {
            in.mark(1);
            socket.setSoTimeout(20);
            try {
                if (in.read() < 0) throw new EOFException("Connection closed");
            } catch (SocketTimeoutException idle) {
                return false;
            } finally {
                socket.setSoTimeout(0);
            }
            in.reset();
            return true;
        }

        /** Bytes not yet read, buffered here or still in the socket. */
        int available() throws IOException {
            return in.available();
        }

        DataInputStream read() throws IOException {
            int length = in.readInt();
            if (length < 1 || length > 1 << 24) throw new EOFException("Bad frame length " + length);
            byte[] frame = new byte[length];
            in.readFully(frame);
            return new DataInputStream(new java.io.ByteArrayInputStream(frame));
        }

        synchronized void send(int kind, Body body) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                data.writeByte(kind);
                body.write(data);
                DataOutputStream frame = new DataOutputStream(out);
                frame.writeInt(bytes.size());
                bytes.writeTo(frame);
                frame.flush();
            } catch (IOException closed) {
                // the other end went away; its reader ends the connection
            }
        }
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }
}
