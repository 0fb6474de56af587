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
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.client.AudioChannel;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientVoicechat;
import de.maxhenkel.voicechat.voice.common.SoundPacket;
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
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * The host's part, run inside the game class loader: calls the mods' entrypoints, runs one server
 * (dedicated, or the client's integrated one when started as a client), connects named players
 * and serves typed lines: {@code /command} as the console, {@code as <player> /command},
 * {@code join <player>}, {@code leave <player>}, {@code tp <player> x y z [yaw pitch]}, {@code move <player> x y z} (the player's
 * client says it moved there; prints where the server has it, as {@code where <player>} does) and
 * {@code fill <player> minX minY minZ maxX maxY maxZ <block>} (in the player's level), {@code speak <player> [whisper]} (voice
 * chat: who hears it; the client's player plays what reaches it), {@code chat <player> <text>} (the player's chat, through the server's chat handler; the client's own, in another run's game, over the connection), {@code group <player> <name>} (the player makes a voice group; prints the group the player is in),
 * {@code hand <player> [up|pointing|down]} (a stand-in player's hand gesture, as its client sends it), {@code tick <n>} and {@code stop}; for the client
 * {@code key <mapping> [down|up]}, {@code click [right] <widget text>}, {@code click [right] at <x> <y>}, {@code type <text>}, {@code scroll <notches>} and {@code show [kind|images]}. It prints
 * what the console and each player are sent (sounds by id and position), and which screen the client shows.
 */
public final class Host {
    private static final CommandBuildContext BUILD_CONTEXT = new CommandBuildContext() { };
    private static final RegistryAccess.Frozen VANILLA = registries(Map.of(LevelStem.OVERWORLD, new LevelStem(
            new Holder.Reference<>(BuiltinDimensionTypes.OVERWORLD,
                    new DimensionType(-64, 384, 384, false, true, false, 1.0, Optional.of(Holder.direct(new WorldClock(24000L, Map.of(
                            ClockTimeMarkers.DAY, new ClockTimeMarker(1000L), ClockTimeMarkers.NIGHT, new ClockTimeMarker(13000L))))))),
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
    private RemoteGames remote;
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
        // A run here keeps the mod's LAN advertising off the network unless the game directory's own setting says otherwise.
        Path lan = FabricLoader.getInstance().getConfigDir().resolve("veiled-lan.properties");
        if (!java.nio.file.Files.exists(lan)) {
            java.nio.file.Files.createDirectories(lan.getParent());
            java.nio.file.Files.writeString(lan, "enabled=false\n");
        }
        Bootstrap.bootStrap();
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        PluginManager.INSTANCE.loadPlugins();
        if (clientName != null) {
            minecraft = new Minecraft(dir.toFile(), new User(clientName, UUIDUtil.createOfflinePlayerUUID(clientName)),
                    new ClasspathResourceManager(PackType.CLIENT_RESOURCES, "veiled", loader));
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
            minecraft.options.load(); // as the game does once the mods added their key mappings
            ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(minecraft.getResourceManager());
            // The op blocks tab's modify event fires once, at start, with an output that drops
            // every item; the game fires these events whenever it builds the creative tabs and
            // keeps what they add.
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
        remote = new RemoteGames(minecraft, () -> server, (name, player) -> join(name, null, player));
        if (minecraft != null) ConnectScreen.setConnector(remote::connect);
        openWorld();
    }

    /** Starts the server on the save "world", as at the start, where the stand-in players join. */
    private void openWorld() throws IOException {
        openServer(LevelStorageSource.createDefault(clientName == null ? dir : dir.resolve("saves")).createAccess("world"), "world",
                WorldPresets::createNormalWorldDimensions, WorldOptions.defaultWithRandomSeed());
    }

    /** A server told to stop (the client left its integrated world) is stopped; the client's host opens its start world again. */
    private void halted() {
        if (server == null || server.isRunning()) return;
        stopServer();
        try {
            if (minecraft != null) openWorld();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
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
        if (minecraft == null) server.setPort(ServerProperties.port(dir));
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
            // The spawn is fixed at 0 64 0 in the overworld, whereas the game picks a spawn point
            // from the generated terrain when a world is first created.
            save.setSpawn(LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, 64, 0), 0F, 0F));
            save.setInitialized(true);
        }
        server.getAllLevels().forEach(level -> ServerLevelEvents.LOAD.invoker().onLevelLoad(server, level));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        voice = new VoiceServer();
        voice.onDelivery(this::hear);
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
            } else if (words[0].equals("join") && (words.length == 2 || words[2].startsWith("without "))) {
                join(words[1], words.length == 2 ? null : words[2].substring(8));
            } else if (words[0].equals("leave") && words.length == 2) {
                Peer peer = peers.get(words[1]);
                if (peer == null) {
                    out.println("[host] " + words[1] + " is not connected");
                } else {
                    peer.left = true;
                    peer.connection.disconnect(Component.literal("Disconnected"));
                }
            } else if (words[0].equals("tp") && words.length == 3) {
                double[] at = Arrays.stream(words[2].split(" ")).mapToDouble(Double::parseDouble).toArray();
                ServerPlayer player = peers.get(words[1]).player;
                player.teleportTo(player.level(), at[0], at[1], at[2], java.util.Set.of(), at.length > 3 ? (float) at[3] : player.getYRot(),
                        at.length > 4 ? (float) at[4] : player.getXRot(), true);
            } else if (words[0].equals("move") && words.length == 3 && peers.containsKey(words[1])) {
                double[] at = Arrays.stream(words[2].split(" ")).mapToDouble(Double::parseDouble).toArray();
                ServerPlayer player = peers.get(words[1]).player;
                player.connection.handleMovePlayer(at[0], at[1], at[2], player.getYRot(), player.getXRot(), true, false);
                where(words[1]);
            } else if (words[0].equals("where") && words.length == 2 && peers.containsKey(words[1])) {
                where(words[1]);
            } else if (words[0].equals("fill") && words.length == 3) {
                String[] box = words[2].split(" ");
                int[] c = Arrays.stream(box, 0, 6).mapToInt(Integer::parseInt).toArray();
                BlockState state = BlockText.parse(box[6]);
                ServerLevel level = peers.get(words[1]).player.level();
                for (BlockPos pos : BlockPos.betweenClosed(c[0], c[1], c[2], c[3], c[4], c[5])) level.setBlockAndUpdate(pos, state);
            } else if (words[0].equals("speak") && words.length > 1 && peers.containsKey(words[1])) {
                List<String> heard = voice.speak(peers.get(words[1]).player.getUUID(), line.endsWith(" whisper")).stream()
                        .map(id -> server.getPlayerList().getPlayer(id).getGameProfile().name()).toList();
                out.println("[host] " + words[1] + " is heard by " + (heard.isEmpty() ? "nobody" : String.join(", ", heard)));
            } else if (words[0].equals("chat") && words.length == 3 && peers.containsKey(words[1])) {
                peers.get(words[1]).player.connection.handleChat(words[2]);
            } else if (words[0].equals("chat") && words.length == 3 && words[1].equals(clientName) && minecraft.getConnection() != null) {
                minecraft.getConnection().send(new ServerboundChatPacket(words[2])); // in a game of another run: over the connection
            } else if (words[0].equals("group") && words.length == 3 && peers.containsKey(words[1])) {
                UUID id = peers.get(words[1]).player.getUUID();
                voice.createGroup(id, words[2]);
                out.println("[host] " + words[1] + " is in voice group " + Objects.requireNonNullElse(voice.groupName(id), "none"));
            } else if (words[0].equals("hand") && words.length > 1 && peers.containsKey(words[1]) && peers.get(words[1]).standIn != null) {
                peers.get(words[1]).standIn.hand(words.length == 2 ? "UP" : words[2].toUpperCase(java.util.Locale.ROOT));
            } else if (words[0].equals("tick") && words.length == 2) {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
            } else if (line.equals("stop")) {
                stopServer();
            } else if (minecraft != null && words[0].equals("key") && (words.length == 2 || words[2].matches("down|up"))) {
                key(words[1], words.length == 2 ? "" : words[2]);
            } else if (minecraft != null && words[0].equals("click") && words.length > 1) {
                click(line.substring(6));
            } else if (minecraft != null && words[0].equals("type") && words.length > 1) {
                type(line.substring(5));
            } else if (minecraft != null && words[0].equals("show")) {
                show(words.length == 1 ? null : line.substring(5));
            } else if (minecraft != null && words[0].equals("scroll") && words.length == 2) {
                scroll(Integer.parseInt(words[1]));
            } else {
                out.println("[host] lines: /command | as <player> /command | join <player> [without <channel prefix>] | leave <player> | tp <player> x y z [yaw pitch]"
                        + " | move <player> x y z | where <player>"
                        + " | fill <player> x1 y1 z1 x2 y2 z2 <block> | speak <player> [whisper] | chat <player> <text> | group <player> <name> | hand <player> [up|pointing|down] | tick <n> | stop"
                        + " | client: key <mapping or scancode> [down|up] | click [right] <widget text>[ #n] | click [right] at <x> <y> | type <text> | scroll <notches, negative: down> | show [kind|images]");
            }
        } catch (RuntimeException failure) {
            out.println("[host] " + line + " failed: " + failure);
            failure.printStackTrace();
        }
        for (Peer peer : peers.values()) if (peer.player != null) peer.player = peer.player.connection.player; // after a respawn
        report();
        halted();
    }

    /** Voice audio the server delivers to this process's client player is played by its voice client; prints what it played. */
    private void hear(UUID receiver, SoundPacket<?> packet) {
        Peer own = clientName == null ? null : peers.get(clientName);
        if (own == null || own.player == null || !own.player.getUUID().equals(receiver) || ClientManager.getClient() == null) return;
        AudioChannel channel = ClientManager.getClient().processSoundPacket(packet);
        out.println(String.format(java.util.Locale.ROOT, "[%s] voice: %d samples from %s played at gain %.3f", clientName,
                channel.getSpeaker().getLastSamples(), server.getPlayerList().getPlayer(packet.getSender()).getGameProfile().name(),
                channel.getSpeaker().getLastVolume()));
    }

    /** Where the server has the player. */
    private void where(String name) {
        ServerPlayer player = peers.get(name).player;
        out.println(String.format(java.util.Locale.ROOT, "[host] %s is at %.2f %.2f %.2f", name, player.getX(), player.getY(), player.getZ()));
    }

    /** Presses and releases (or only presses or releases) the key the named mapping is bound to, or a keyboard scancode. */
    private void key(String name, String only) {
        InputConstants.Key key = name.chars().allMatch(Character::isDigit) ? InputConstants.Type.KEYBOARD.getOrCreate(Integer.parseInt(name))
                : Arrays.stream(minecraft.options.keyMappings).filter(mapping -> mapping.getName().equals(name)).findFirst()
                .map(KeyMapping::key).orElse(null);
        if (key == null || key.equals(InputConstants.UNKNOWN)) {
            out.println("[host] no key for " + name);
        } else {
            for (boolean down : only.isEmpty() ? List.of(true, false) : List.of(only.equals("down"))) {
                if (key.getType() == InputConstants.Type.MOUSE) {
                    // Key and button events go straight to the handlers with scancode and
                    // modifiers zero, whereas the game's window callbacks pass the ones the
                    // keyboard reported.
                    minecraft.mouseHandler.onButton(minecraft.getWindow().handle(), new MouseButtonInfo(key.getValue(), 0), down);
                } else {
                    minecraft.keyboardHandler.keyPress(minecraft.getWindow().handle(), down ? KeyboardHandler.PRESS : KeyboardHandler.RELEASE,
                            new KeyEvent(key.getValue(), 0, 0));
                }
            }
        }
    }

    /**
     * Moves the mouse onto the open screen's (n-th, with " #n") widget that shows the text, else
     * onto what the frame draws with that text ("item <stack>" for an item; a final "*" matches any
     * ending), or onto the screen point "at X Y", and clicks it with the left
     * button ("right <text>": the right one).
     */
    private void click(String text) {
        int button = text.startsWith("right ") ? 1 : 0;
        if (button == 1) text = text.substring(6);
        int hash = text.lastIndexOf(" #");
        int nth = hash > 0 && text.substring(hash + 2).matches("[0-9]+") ? Integer.parseInt(text.substring(hash + 2)) : 1;
        String shown = nth > 1 || text.endsWith(" #1") ? text.substring(0, hash) : text;
        Predicate<String> shows = shown.endsWith("*") ? candidate -> candidate.startsWith(shown.substring(0, shown.length() - 1)) : shown::equals;
        String[] point = text.matches("at -?[0-9.]+ -?[0-9.]+") ? text.split(" ") : null;
        Optional<AbstractWidget> widget = point != null ? Optional.empty() : widgets().filter(candidate -> candidate.visible
                && shows.test(candidate.getMessage().getString())).skip(nth - 1).findFirst();
        double x, y;
        if (widget.isPresent() && !widget.get().active) out.println("[host] widget \"" + text + "\" is inactive");
        if (point != null) {
            x = Double.parseDouble(point[1]);
            y = Double.parseDouble(point[2]);
        } else if (widget.isPresent()) {
            x = widget.get().getX() + widget.get().getWidth() / 2.0;
            y = widget.get().getY() + widget.get().getHeight() / 2.0;
        } else {
            minecraft.runTick(false);
            Optional<GuiRenderState.Drawn> drawn = minecraft.gameRenderer.gameRenderState().guiRenderState.drawn().stream()
                    .filter(candidate -> candidate.kind().equals("text") && shows.test(candidate.text())
                            || candidate.kind().equals("item") && shows.test("item " + candidate.text())).skip(nth - 1).findFirst();
            if (drawn.isEmpty()) {
                out.println("[host] no widget \"" + text + "\" on the screen");
                return;
            }
            x = drawn.get().x() + drawn.get().width() / 2.0;
            y = drawn.get().y() + drawn.get().height() / 2.0;
        }
        long window = minecraft.getWindow().handle();
        minecraft.mouseHandler.onMove(window, x, y);
        minecraft.mouseHandler.onButton(window, new MouseButtonInfo(button, 0), true);
        minecraft.mouseHandler.onButton(window, new MouseButtonInfo(button, 0), false);
    }

    /** Types the text into the open screen's focused text field, else its first one (one or more lines). */
    private void type(String text) {
        Screen screen = minecraft.gui.screen();
        Optional<AbstractWidget> box = screen != null && (screen.getFocused() instanceof EditBox || screen.getFocused() instanceof MultiLineEditBox)
                ? Optional.of((AbstractWidget) screen.getFocused())
                : widgets().filter(widget -> widget instanceof EditBox || widget instanceof MultiLineEditBox).findFirst();
        if (box.isEmpty()) out.println("[host] no text field on the screen");
        else if (box.get() instanceof EditBox field) field.setValue(field.getValue() + text);
        else if (box.get() instanceof MultiLineEditBox field) field.setValue(field.getValue() + text);
    }

    /** Turns the mouse wheel by the given notches over the middle of the open screen (negative: down). */
    private void scroll(int notches) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.println("[host] no screen to scroll");
            return;
        }
        long window = minecraft.getWindow().handle();
        minecraft.mouseHandler.onMove(window, screen.width / 2.0, screen.height / 2.0);
        for (int notch = 0; notch < Math.abs(notches); notch++) minecraft.mouseHandler.onScroll(window, 0, Math.signum(notches));
    }

    private Stream<AbstractWidget> widgets() {
        Screen screen = minecraft.gui.screen();
        return screen == null ? Stream.empty()
                : screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast);
    }

    /**
     * Draws one frame and prints the text and items it shows (hud and screen; or what is drawn of one kind, e.g. blit;
     * "images": each blit and sprite with the point at its middle, for "click at"), in drawing order.
     */
    private void show(String kind) {
        minecraft.runTick(false);
        boolean images = "images".equals(kind);
        out.println("[" + clientName + "] shows: " + String.join(" | ", minecraft.gameRenderer.gameRenderState().guiRenderState.drawn().stream()
                .filter(drawn -> images ? drawn.kind().equals("blit") || drawn.kind().equals("sprite") : kind != null ? drawn.kind().equals(kind)
                        : drawn.kind().equals("text") && !drawn.text().isBlank() || drawn.kind().equals("item"))
                .map(drawn -> images ? drawn.text() + " at " + (drawn.x() + drawn.width() / 2) + " " + (drawn.y() + drawn.height() / 2)
                        + " (" + drawn.width() + "x" + drawn.height() + ")"
                        : drawn.kind().equals("item") ? "item " + drawn.text() : drawn.text()).toList()));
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
        // Ticks run only when a tick line asks for them, each padded to 50 ms of wall time,
        // whereas the game's server ticks continuously on its own thread.
        long next = System.nanoTime() + 50_000_000L;
        remote.noticeClosed();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        server.tickServer(() -> true);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        remote.serve(server);
        played();
        if (minecraft != null) {
            follow();
            minecraft.runTick(true);
        }
        halted();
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
        join(name, null);
    }

    /** As {@link #join(String)}; a stand-in player lacks the channels whose id starts with the prefix, if one is given. */
    private void join(String name, String lacking) {
        join(name, lacking, null);
    }

    /** As {@link #join(String, String)}, or a player whose client in another run logged in over a socket (remote). */
    private void join(String name, String lacking, RemoteGames.Player remote) {
        if (peers.containsKey(name) || remote != null && name.equals(clientName)) {
            out.println("[host] " + name + " is already connected");
            if (remote != null) remote.configuration().disconnect(Component.translatable("multiplayer.disconnect.duplicate_login"));
            return;
        }
        boolean client = name.equals(clientName);
        GameProfile profile = remote != null ? remote.configuration().getOwner() : new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        Peer peer = new Peer(name, client, remote != null ? remote.connection : client ? new Connection(InetSocketAddress.createUnresolved("local", 0), true)
                : Connection.remote("localhost", 25565));
        peer.remote = remote;
        peers.put(name, peer);
        if (client) peer.connection.initiateServerboundPlayConnection("local", 0);
        peer.configuration = remote != null ? remote.configuration()
                : new ServerConfigurationPacketListenerImpl(server, peer.connection, CommonListenerCookie.createInitial(profile));
        peer.link = client ? LocalConnection.connectClient(server, profile.id())
                : LocalConnection.connectHeadless(server, profile.id(), remote != null ? remote::receives : type -> (lacking == null || !type.id().toString().startsWith(lacking))
                        && (PayloadTypeRegistry.clientboundConfiguration().contains(type) || PayloadTypeRegistry.clientboundPlay().contains(type)),
                        remote != null ? remote::send : payload -> answer(peer, payload));
        peer.clientConfiguration = client ? new ClientConfigurationPacketListenerImpl(minecraft, peer.connection) : null;
        peer.standIn = client || remote != null ? null : new StandInClient(payload -> peer.link.sendToServer(payload), text -> out.println("[" + name + "] " + text));
        peer.link.bindConfiguration(peer.configuration, peer.clientConfiguration)
                .onDisconnect(reason -> peer.connection.disconnect(reason));
        peer.connection.setPeer(packet -> receive(peer, packet));
        if (remote == null) peer.connection.setDisconnectListener(details -> disconnected(peer, details));
        else remote.closed = details -> disconnected(peer, details); // its socket closes at once, and the next tick notices it
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(peer.configuration, server);
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(peer.configuration, server);
        if (peer.connection.isConnected()) peer.configuration.startConfiguration();
        pump();
    }

    private void answer(Peer peer, CustomPacketPayload payload) {
        if (peer.player == null && PayloadTypeRegistry.serverboundConfiguration().contains(payload.type())) {
            peer.link.sendConfigurationToServer(payload);
        } else {
            peer.standIn.receive(payload);
        }
    }

    /** Runs the queued work of server and client, and moves players whose configuration ended into play. */
    private void pump() {
        // Three rounds of queued work stand in for the game's loops, which keep running; anything
        // the third round's tasks queue waits for the next pump or tick.
        for (int round = 0; round < 3; round++) {
            server.runAllTasks();
            if (minecraft != null) {
                follow();
                minecraft.runTick(false);
            }
            played();
        }
    }

    /** Moves players whose configuration ended into play. */
    private void played() {
        for (Peer peer : List.copyOf(peers.values())) {
            if (peer.player == null && peer.connection.isConnected() && peer.configuration.spawnedPlayer() != null) play(peer);
        }
    }

    private void play(Peer peer) {
        peer.player = peer.configuration.spawnedPlayer();
        peer.link.bind(peer.player.connection);
        if (peer.client) ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(peer.clientConfiguration, minecraft);
        if (!peer.connection.isConnected()) return;
        if (peer.remote != null) peer.remote.playing(peer.player);
        peers.values().forEach(other -> { if (other.remote != null && other != peer && other.player != null) other.remote.info(peer.player.getGameProfile(), true); });
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(peer.player.connection, peer.link.serverSender(true), server);
        UUID id = peer.player.getUUID();
        voice.connect(id, () -> server.getPlayerList().getPlayer(id));
        out.println("[host] " + peer.name + " joined");
        ClientPacketListener listening = clientListener();
        if (!peer.client && listening != null) listening.handlePlayerInfoUpdate(peer.player.getGameProfile());
        if (!peer.client || !peer.connection.isConnected()) return;
        ServerLevel level = peer.player.level();
        peer.clientListener = new ClientPacketListener(minecraft, peer.connection);
        peer.link.bind(peer.clientListener);
        minecraft.level = new ClientLevel(level.dimension(), server.registryAccess().lookupOrThrow(Registries.LEVEL_STEM)
                .getValue(ResourceKey.create(Registries.LEVEL_STEM, level.dimension().identifier())).type());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, peer.player.getGameProfile(), peer.clientListener);
        minecraft.player.setId(peer.player.getId());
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

    /**
     * What the game's packets tell the client about its own player: the level it is in (a new
     * client level when that changed), the chunks around it as they are when first sent,
     * where the server put it and its game mode.
     */
    private void follow() {
        Peer own = clientName == null ? null : peers.get(clientName);
        if (own == null || own.player == null || own.clientListener == null || minecraft.level == null) return;
        ServerPlayer player = own.player;
        ServerLevel level = player.level();
        if (!minecraft.level.dimension().equals(level.dimension())) {
            minecraft.level = new ClientLevel(level.dimension(), Holder.direct(level.dimensionType()));
            minecraft.player = new LocalPlayer(minecraft, minecraft.level, player.getGameProfile(), own.clientListener);
            minecraft.player.setId(player.getId());
            minecraft.level.addFreshEntity(minecraft.player);
        }
        int chunkX = player.blockPosition().getX() >> 4, chunkZ = player.blockPosition().getZ() >> 4;
        // Only the 5 by 5 chunks around the player are copied, each just once, when the client
        // first lacks it; the game sends every chunk within the view distance and sends later
        // block changes as update packets.
        for (int x = chunkX - 2; x <= chunkX + 2; x++) {
            for (int z = chunkZ - 2; z <= chunkZ + 2; z++) {
                LevelChunk source = level.getChunkIfPresent(x, z);
                if (source == null || minecraft.level.hasChunk(x, z)) continue;
                LevelChunkSection[] sections = minecraft.level.getChunk(x, z).getSections();
                for (int i = 0; i < sections.length; i++) {
                    if (source.getSection(i).getStates().isEmpty()) continue;
                    for (int cell = 0; cell < 4096; cell++) {
                        sections[i].setBlockState(cell & 15, cell >> 8, (cell >> 4) & 15, source.getSection(i).getBlockState(cell & 15, cell >> 8, (cell >> 4) & 15));
                    }
                }
            }
        }
        if (!minecraft.player.position().equals(player.position()) || minecraft.player.getYRot() != player.getYRot()
                || minecraft.player.getXRot() != player.getXRot()) {
            own.clientListener.handleMovePlayer(player.position(), player.getYRot(), player.getXRot());
        }
        if (minecraft.gameMode.getPlayerMode() != player.gameMode()) minecraft.gameMode.setLocalMode(player.gameMode());
        Inventory items = player.getInventory(), shown = minecraft.player.getInventory();
        // The inventory and the open menu are copied slot by slot on each call, whereas the game
        // sends changed slots as container packets.
        for (int slot = 0; slot < items.getContainerSize(); slot++) {
            if (!ItemStack.matches(items.getItem(slot), shown.getItem(slot))) shown.setItem(slot, items.getItem(slot).copy());
        }
        if (shown.getSelectedSlot() != items.getSelectedSlot()) shown.setSelectedSlot(items.getSelectedSlot());
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (menu != minecraft.player.inventoryMenu && player.containerMenu.containerId == menu.containerId) {
            for (int slot = 0; slot < Math.min(menu.slots.size(), player.containerMenu.slots.size()); slot++) {
                ItemStack stack = player.containerMenu.getSlot(slot).getItem();
                if (!ItemStack.matches(stack, menu.getSlot(slot).getItem())) menu.getSlot(slot).set(stack.copy());
            }
        }
        Set<Integer> tracked = new HashSet<>();
        for (Entity entity : level.getAllEntities()) {
            // Only other players and dropped items are mirrored into the client level; the game's
            // entity tracker sends every kind of entity in range.
            if (entity == player || !(entity instanceof ServerPlayer || entity instanceof ItemEntity)) continue;
            Entity seen = minecraft.level.getEntity(entity.getId());
            if (seen == null) {
                seen = entity instanceof ServerPlayer other ? new RemotePlayer(minecraft.level, other.getGameProfile())
                        : new ItemEntity(minecraft.level, entity.getX(), entity.getY(), entity.getZ(), ((ItemEntity) entity).getItem().copy());
                seen.setId(entity.getId());
                seen.setUUID(entity.getUUID());
                minecraft.level.addFreshEntity(seen);
            }
            seen.absSnapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            if (seen instanceof ItemEntity item && !ItemStack.matches(item.getItem(), ((ItemEntity) entity).getItem())) {
                item.setItem(((ItemEntity) entity).getItem().copy());
            }
            tracked.add(entity.getId());
        }
        for (Entity seen : minecraft.level.getAllEntities()) {
            if ((seen instanceof RemotePlayer || seen instanceof ItemEntity) && !tracked.contains(seen.getId())) minecraft.level.removeEntity(seen);
        }
    }

    /** The client's play listener while it is in the game, which hears who else joins and leaves. */
    private ClientPacketListener clientListener() {
        Peer own = clientName == null ? null : peers.get(clientName);
        return own == null ? null : own.clientListener;
    }

    /** What the server sends a player beyond payloads: chat, action bar, sounds and the reason it is dropped. */
    private void receive(Peer peer, Packet<?> packet) {
        // For a player in this process, any clientbound packet not named below is dropped, whereas
        // the game's client handles every packet type.
        if (packet instanceof PayloadPacket) {
            peer.link.sendConfigurationPacket(packet);
        } else if (packet instanceof ClientboundDisconnectPacket) {
            peer.kicked = true;
            if (peer.remote != null) peer.remote.send(packet);
        } else if (peer.remote != null) {
            peer.remote.send(packet);
        } else if (packet instanceof ClientboundSystemChatPacket(Component content, boolean overlay)) {
            if (!peer.client) out.println("[" + peer.name + "] " + (overlay ? "(action bar) " : "") + content.getString());
            else if (overlay) minecraft.gui.setOverlayMessage(content);
            else minecraft.gui.addChatMessage(content);
        } else if (packet instanceof ClientboundSetActionBarTextPacket(Component text)) {
            if (peer.client) minecraft.gui.setOverlayMessage(text);
            else out.println("[" + peer.name + "] (action bar) " + text.getString());
        } else if (packet instanceof ClientboundSoundPacket sound) {
            out.println("[" + peer.name + "] sound " + sound.sound().value().location() + " at " + sound.x() + " " + sound.y() + " " + sound.z());
        } else if (packet instanceof ClientboundOpenScreenPacket open) {
            if (peer.client && open.type() instanceof ExtendedMenuType<?, ?> type) minecraft.execute(() -> openScreen(type, open));
        } else if (packet instanceof ClientboundContainerClosePacket(int containerId)) {
            if (peer.client) minecraft.execute(() -> {
                if (minecraft.player != null && minecraft.player.containerMenu.containerId == containerId) minecraft.player.clientSideCloseContainer();
            });
        } else if (packet instanceof ServerboundContainerClickPacket(int containerId, int slot, int button, ContainerInput input)) {
            peer.player.connection.handleContainerClick(containerId, slot, button, input);
        } else if (packet instanceof ServerboundContainerClosePacket(int containerId)) {
            peer.player.connection.handleContainerClose(containerId);
        } else if (packet instanceof ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit)) {
            peer.player.connection.handleUseItemOn(hand, hit);
        } else if (packet instanceof ServerboundUseItemPacket(InteractionHand hand)) {
            peer.player.connection.handleUseItem(hand);
        } else if (packet instanceof ServerboundChatPacket(String message)) {
            peer.player.connection.handleChat(message);
        } else if (packet instanceof ServerboundAttackPacket(UUID target)) {
            peer.player.connection.handleAttack(target);
        } else if (packet instanceof ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
                boolean horizontalCollision)) {
            peer.player.connection.handleMovePlayer(x, y, z, yRot, xRot, onGround, horizontalCollision);
        } else if (packet instanceof ServerboundPlayerInputPacket(boolean shift)) {
            peer.player.connection.handlePlayerInput(shift);
        } else if (packet instanceof ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action action)) {
            peer.player.connection.handlePlayerAction(action);
        } else if (packet instanceof ServerboundSetCarriedItemPacket(int slot)) {
            peer.player.connection.handleSetCarriedItem(slot);
        }
    }

    /** The client builds the menu the server opened from the opening data, and shows the screen registered for its type. */
    private <T extends AbstractContainerMenu, D> void openScreen(ExtendedMenuType<T, D> type, ClientboundOpenScreenPacket open) {
        if (minecraft.player == null) return;
        D data = type.streamCodec().decode(new RegistryFriendlyByteBuf(open.data(), server.registryAccess()));
        MenuScreens.create(type, minecraft, type.create(open.containerId(), minecraft.player.getInventory(), data), open.title());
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
            ClientPacketListener listening = clientListener();
            if (!peer.client && listening != null) listening.handlePlayerInfoRemove(peer.player.getUUID());
            peers.values().forEach(other -> { if (other.remote != null && other.player != null) other.remote.info(peer.player.getGameProfile(), false); });
        }
        if (!peer.kicked) listener.onDisconnect(details);
        peer.link.close(details.reason());
        if (peer.client && peer.clientListener != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(peer.clientListener, minecraft);
            ClientManager.setClient(null);
            minecraft.disconnectFromWorld(details.reason());
        }
        if (peer.client && !peer.left) {
            // The title is a literal "Connection lost", whereas the game's client uses its
            // translated disconnect.lost text.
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
            // Players are dropped with a literal "Server closed", whereas the game's player list
            // sends its translated server shutdown message.
            listener.disconnect(Component.literal("Server closed"));
        }
        remote.noticeClosed();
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
        remote.serve(null);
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
        // Only the given level stems and a single plains biome built with no settings are
        // registered, whereas the game loads every registry from its data packs.
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        dimensions.forEach(stems::registerEntry);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.registerEntry(Biomes.PLAINS, new Biome());
        return RegistryAccess.of(List.of(stems, biomes));
    }

    /** One connected (or connecting) player and both ends of its connection. */
    private static final class Peer {
        final String name;
        final boolean client;
        final Connection connection;
        RemoteGames.Player remote;
        LocalConnection link;
        ServerConfigurationPacketListenerImpl configuration;
        ClientConfigurationPacketListenerImpl clientConfiguration;
        ClientPacketListener clientListener;
        StandInClient standIn;
        ServerPlayer player;
        boolean kicked;
        boolean left;

        Peer(String name, boolean client, Connection connection) {
            this.name = name;
            this.client = client;
            this.connection = connection;
        }
    }

    /** The world's saved data, kept in memory: its name, spawn, whether it was set up and the game time. */
    private static final class Save implements WorldData, ServerLevelData {
        private final String name;
        private RespawnData spawn;
        private boolean initialized;
        private long gameTime;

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
        public long getGameTime() { return gameTime; }
        public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    }
}
