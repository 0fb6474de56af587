// Stand-in for the host game's start-up and console (Minecraft with Fabric Loader; no registry serves it).
package standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;
import de.maxhenkel.voicechat.voice.server.VoiceServer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * The host's part, run inside the game class loader: calls the mods' entrypoints, runs one server
 * (dedicated, or the client's integrated one when started as a client), connects named players
 * and serves typed lines: {@code /command} as the console, {@code as <player> /command},
 * {@code join <player>}, {@code leave <player>}, {@code tick <n>} and {@code stop}. It prints what
 * the console and each player are sent, and which screen the client shows.
 */
public final class Host {
    private static final CommandBuildContext BUILD_CONTEXT = new CommandBuildContext() { };
    private static final RegistryAccess.Frozen VANILLA = registries(Map.of(LevelStem.OVERWORLD, new LevelStem(
            new Holder.Reference<>(BuiltinDimensionTypes.OVERWORLD,
                    new DimensionType(-64, 384, 384, false, true, false, 1.0, Optional.empty())),
            new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(new Holder.Reference<>(MultiNoiseBiomeSourceParameterLists.OVERWORLD, null)),
                    new Holder.Reference<>(NoiseGeneratorSettings.OVERWORLD, null)))));

    private final String clientName;
    private final Path dir;
    private final PrintStream out;
    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private Minecraft minecraft;
    private CommandDispatcher<FabricClientCommandSource> clientCommands;
    private MinecraftServer server;
    private LevelStorageSource.LevelStorageAccess storage;
    private VoiceServer voice;
    private Screen shownScreen;
    private Component shownOverlay;
    private int shownChat;

    private Host(String clientName, Path dir, PrintStream out) {
        this.clientName = clientName;
        this.dir = dir;
        this.out = out;
    }

    /** Runs the host in the game directory until stop or the end of input. */
    public static void run(String client, InputStream in, PrintStream out) throws IOException {
        Host host = new Host(client, FabricLoader.getInstance().getGameDir(), out);
        host.start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while (host.server != null && (line = lines.readLine()) != null) {
            if (!line.isBlank()) host.handle(line.trim());
        }
        host.stop();
    }

    private void start() throws IOException {
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        PluginManager.INSTANCE.loadPlugins();
        if (clientName != null) {
            minecraft = new Minecraft(dir.toFile(), new User(clientName, UUIDUtil.createOfflinePlayerUUID(clientName)),
                    new ClasspathResourceManager(PackType.CLIENT_RESOURCES, "veiled", loader));
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
            ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(minecraft.getResourceManager());
            CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.OP_BLOCKS).invoker().modifyOutput(item -> { });
            clientCommands = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, BUILD_CONTEXT);
            WorldOpenFlows.setOpener((client, access, settings, options, dimensions, parent) -> {
                stopServer();
                openServer(access, settings.levelName(), dimensions, options);
                join(clientName);
            });
            minecraft.gui.setScreen(null);
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        }
        openServer(LevelStorageSource.createDefault(clientName == null ? dir : dir.resolve("saves")).createAccess("world"), "world",
                WorldPresets::createNormalWorldDimensions, WorldOptions.defaultWithRandomSeed());
    }

    /** Starts a server on the save: commands, data, lifecycle events, levels and the voice server. */
    private void openServer(LevelStorageSource.LevelStorageAccess access, String name,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, WorldOptions options) {
        storage = access;
        Save save = new Save(name);
        RegistryAccess.Frozen registries = registries(dimensions.apply(VANILLA).dimensions());
        ClasspathResourceManager data = new ClasspathResourceManager(PackType.SERVER_DATA, "vanilla", loader);
        server = minecraft == null ? new MinecraftServer(access, registries, save, new WorldGenSettings(options), data, true)
                : new IntegratedServer(access, registries, save, new WorldGenSettings(options), data);
        server.setConsole(message -> out.println("[console] " + message.getString()));
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), BUILD_CONTEXT,
                minecraft == null ? CommandRegistrationCallback.Environment.DEDICATED : CommandRegistrationCallback.Environment.INTEGRATED);
        ResourceManagerHelper.get(PackType.SERVER_DATA).reload(data);
        if (minecraft != null) {
            GameProfile owner = new GameProfile(minecraft.getUser().getProfileId(), clientName);
            server.setSingleplayerProfile(owner);
            server.getPlayerList().op(new NameAndId(owner));
            minecraft.setSingleplayerServer((IntegratedServer) server);
        }
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        server.loadLevel();
        if (!save.isInitialized()) {
            save.setSpawn(LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, 64, 0), 0F, 0F));
            save.setInitialized(true);
        }
        server.getAllLevels().forEach(level -> ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        voice = new VoiceServer();
        try {
            voice.start();
        } catch (Exception failure) {
            throw new IllegalStateException("The voice server did not start", failure);
        }
        out.println("[host] server started: " + name + (minecraft == null ? "" : " (client " + clientName + ")"));
        report();
    }

    private void handle(String line) {
        try {
            String[] words = line.split(" ", 3);
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            } else if (words[0].equals("as") && words.length == 3) {
                as(words[1], words[2]);
            } else if (words[0].equals("join") && words.length == 2) {
                join(words[1]);
            } else if (words[0].equals("leave") && words.length == 2) {
                Peer peer = peers.get(words[1]);
                if (peer == null) {
                    out.println("[host] " + words[1] + " is not connected");
                } else {
                    peer.left = true;
                    peer.connection.disconnect(Component.literal("Disconnected"));
                }
            } else if (words[0].equals("tick") && words.length == 2) {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
            } else if (line.equals("stop")) {
                stopServer();
            } else {
                out.println("[host] lines: /command | as <player> /command | join <player> | leave <player> | tick <n> | stop");
            }
        } catch (RuntimeException failure) {
            out.println("[host] " + line + " failed: " + failure);
            failure.printStackTrace();
        }
        report();
    }

    /** A command typed by the player: the client's own command tree first, then the server's. */
    private void as(String name, String command) {
        Peer peer = peers.get(name);
        String line = command.startsWith("/") ? command.substring(1) : command;
        if (peer == null || peer.player == null) {
            out.println("[host] " + name + " is not in the game");
        } else if (peer.client && clientCommands.getRoot().getChild(line.split(" ")[0]) != null) {
            try {
                clientCommands.execute(line, new FabricClientCommandSource() {
                    public void sendFeedback(Component message) { minecraft.player.sendSystemMessage(message); }
                    public void sendError(Component message) { minecraft.player.sendSystemMessage(message); }
                });
            } catch (CommandSyntaxException failure) {
                minecraft.player.sendSystemMessage(Component.literal(failure.getMessage()));
            }
        } else {
            server.getCommands().performPrefixedCommand(peer.player.createCommandSourceStack(), line);
        }
    }

    /** One game tick, taking the 50 ms a server's tick lasts; queued work runs in what is left of it. */
    private void tick() {
        long next = System.nanoTime() + 50_000_000L;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        server.tickServer(() -> true);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        if (minecraft != null) minecraft.runTick(true);
        while (System.nanoTime() < next) {
            server.runAllTasks();
            LockSupport.parkNanos(1_000_000L);
        }
    }

    /**
     * Connects the player through the configuration phase into play: this process's client for
     * its own name, else a stand-in player that can receive every registered payload type and
     * answers each configuration payload that its channel also carries back.
     */
    private void join(String name) {
        if (peers.containsKey(name)) {
            out.println("[host] " + name + " is already connected");
            return;
        }
        boolean client = name.equals(clientName);
        GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        Peer peer = new Peer(name, client, client ? new Connection(InetSocketAddress.createUnresolved("local", 0), true)
                : Connection.remote("localhost", 25565));
        peers.put(name, peer);
        peer.configuration = new ServerConfigurationPacketListenerImpl(server, peer.connection, CommonListenerCookie.createInitial(profile));
        peer.link = client ? LocalConnection.connectClient(server, profile.id())
                : LocalConnection.connectHeadless(server, profile.id(), type -> PayloadTypeRegistry.clientboundConfiguration().contains(type)
                        || PayloadTypeRegistry.clientboundPlay().contains(type), payload -> answer(peer, payload));
        peer.clientConfiguration = client ? new ClientConfigurationPacketListenerImpl(minecraft, peer.connection) : null;
        peer.link.bindConfiguration(peer.configuration, peer.clientConfiguration)
                .onDisconnect(reason -> peer.connection.disconnect(reason));
        peer.connection.setPeer(packet -> receive(peer, packet));
        peer.connection.setDisconnectListener(details -> disconnected(peer, details));
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(peer.configuration, server);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(peer.configuration, server);
        if (peer.connection.isConnected()) peer.configuration.startConfiguration();
        pump();
    }

    private void answer(Peer peer, CustomPacketPayload payload) {
        if (peer.player == null && PayloadTypeRegistry.serverboundConfiguration().contains(payload.type())) {
            peer.link.sendConfigurationToServer(payload);
        }
    }

    /** Runs the queued work of server and client, and moves players whose configuration ended into play. */
    private void pump() {
        for (int round = 0; round < 3; round++) {
            server.runAllTasks();
            if (minecraft != null) minecraft.runTick(false);
            for (Peer peer : List.copyOf(peers.values())) {
                if (peer.player == null && peer.connection.isConnected() && peer.configuration.spawnedPlayer() != null) play(peer);
            }
        }
    }

    private void play(Peer peer) {
        peer.player = peer.configuration.spawnedPlayer();
        peer.link.bind(peer.player.connection);
        if (peer.client) ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(peer.clientConfiguration, minecraft);
        if (!peer.connection.isConnected()) return;
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(peer.player.connection, peer.link.serverSender(true), server);
        voice.connect(peer.player.getUUID(), peer.player);
        out.println("[host] " + peer.name + " joined");
        if (!peer.client || !peer.connection.isConnected()) return;
        ServerLevel level = peer.player.level();
        peer.clientListener = new ClientPacketListener(minecraft, peer.connection, peer.player.getGameProfile());
        peer.link.bind(peer.clientListener);
        minecraft.level = new ClientLevel(level.dimension(), server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                .getValue(ResourceKey.create(Registries.LEVEL_STEM, level.dimension().identifier())).type());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, peer.player.getGameProfile(), peer.clientListener);
        minecraft.player.absSnapTo(peer.player.getX(), peer.player.getY(), peer.player.getZ(), peer.player.getYRot(), peer.player.getXRot());
        minecraft.level.addFreshEntity(minecraft.player);
        minecraft.gameMode = new MultiPlayerGameMode();
        server.getPlayerList().getPlayers().forEach(player -> peer.clientListener.handlePlayerInfoUpdate(player.getGameProfile()));
        minecraft.gui.setScreen(null);
        try {
            ClientManager.setClient(new ClientVoicechat());
            ClientManager.getClient().setConnected(true);
        } catch (Exception failure) {
            out.println("[" + peer.name + "] voice chat did not connect: " + failure);
        }
    }

    /** What the server sends a player beyond payloads: chat, action bar and the reason it is dropped. */
    private void receive(Peer peer, Packet<?> packet) {
        if (packet instanceof PayloadPacket) {
            peer.link.sendConfigurationPacket(packet);
        } else if (packet instanceof ClientboundDisconnectPacket) {
            peer.kicked = true;
        } else if (packet instanceof ClientboundSystemChatPacket(Component content, boolean overlay)) {
            if (!peer.client) out.println("[" + peer.name + "] " + (overlay ? "(action bar) " : "") + content.getString());
            else if (overlay) minecraft.gui.setOverlayMessage(content);
            else minecraft.gui.addChatMessage(content);
        } else if (packet instanceof ClientboundSetActionBarTextPacket(Component text)) {
            if (peer.client) minecraft.gui.setOverlayMessage(text);
            else out.println("[" + peer.name + "] (action bar) " + text.getString());
        }
    }

    private void disconnected(Peer peer, DisconnectionDetails details) {
        peers.remove(peer.name, peer);
        out.println("[" + peer.name + "] disconnected: " + details.reason().getString());
        ServerCommonPacketListenerImpl listener = peer.player != null ? peer.player.connection : peer.configuration;
        if (peer.player == null) {
            ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(peer.configuration, server);
            if (peer.client) ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(peer.clientConfiguration, minecraft);
        } else {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(peer.player.connection, server);
            voice.disconnect(peer.player.getUUID());
        }
        if (!peer.kicked) listener.onDisconnect(details);
        peer.link.close(details.reason());
        if (peer.client && peer.clientListener != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(peer.clientListener, minecraft);
            ClientManager.setClient(null);
            minecraft.disconnectFromWorld(details.reason());
        }
        if (peer.client && !peer.left) {
            minecraft.gui.setScreen(new DisconnectedScreen(new TitleScreen(), Component.literal("Connection lost"), details.reason()));
        }
    }

    /** Stops the server: lifecycle events, players dropped, voice server and levels closed, save released. */
    private void stopServer() {
        if (server == null) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (Peer peer : List.copyOf(peers.values())) {
            peer.left = true;
            ServerCommonPacketListenerImpl listener = peer.player != null ? peer.player.connection : peer.configuration;
            listener.disconnect(Component.literal("Server closed"));
        }
        voice.stop();
        for (ServerLevel level : server.getAllLevels()) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(server, level);
            try {
                level.close();
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        server.halt(false);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        if (minecraft != null) minecraft.setSingleplayerServer(null);
        storage.safeClose();
        out.println("[host] server stopped");
        server = null;
    }

    private void stop() {
        stopServer();
        if (minecraft != null) ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        report();
    }

    /** Prints what the client shows that is new: chat lines, the action bar and the screen. */
    private void report() {
        if (minecraft == null) return;
        List<Component> chat = minecraft.gui.chat();
        for (Component line : chat.subList(Math.min(shownChat, chat.size()), chat.size())) out.println("[" + clientName + "] " + line.getString());
        shownChat = chat.size();
        if (minecraft.gui.overlayMessage() != null && minecraft.gui.overlayMessage() != shownOverlay) {
            out.println("[" + clientName + "] (action bar) " + minecraft.gui.overlayMessage().getString());
        }
        shownOverlay = minecraft.gui.overlayMessage();
        Screen screen = minecraft.gui.screen();
        if (screen != shownScreen) {
            out.println("[" + clientName + "] screen: " + (screen == null ? "none (in game)"
                    : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\""));
        }
        shownScreen = screen;
    }

    private static RegistryAccess.Frozen registries(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        dimensions.forEach(stems::registerEntry);
        return RegistryAccess.of(List.of(stems));
    }

    /** One connected (or connecting) player and both ends of its connection. */
    private static final class Peer {
        final String name;
        final boolean client;
        final Connection connection;
        LocalConnection link;
        ServerConfigurationPacketListenerImpl configuration;
        ClientConfigurationPacketListenerImpl clientConfiguration;
        ClientPacketListener clientListener;
        ServerPlayer player;
        boolean kicked;
        boolean left;

        Peer(String name, boolean client, Connection connection) {
            this.name = name;
            this.client = client;
            this.connection = connection;
        }
    }

    /** The world's saved data, kept in memory: its name, spawn and whether it was set up. */
    private static final class Save implements WorldData, ServerLevelData {
        private final String name;
        private RespawnData spawn;
        private boolean initialized;

        Save(String name) {
            this.name = name;
        }

        public ServerLevelData overworldData() { return this; }
        public boolean isDebugWorld() { return false; }
        public String getLevelName() { return name; }
        public RespawnData getRespawnData() { return spawn; }
        public void setSpawn(RespawnData spawn) { this.spawn = spawn; }
        public boolean isInitialized() { return initialized; }
        public void setInitialized(boolean initialized) { this.initialized = initialized; }
    }
}
