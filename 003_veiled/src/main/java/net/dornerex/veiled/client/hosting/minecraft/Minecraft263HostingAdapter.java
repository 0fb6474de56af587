package net.dornerex.veiled.client.hosting.minecraft;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Opens a hosted room as the client's integrated server (Minecraft 26.3). Each room gets a fresh,
 * temporary save: the room itself lives in its profile and packages, and the managed lobby is laid
 * out again on every start. The save is deleted once its server stops, and any save left by a
 * crash is deleted when the client next starts.
 */
public final class Minecraft263HostingAdapter {
    /** Level names, and so save folders, of hosted worlds start with this; no other save does. */
    private static final String SAVE_PREFIX = "veiled-hosted-";

    /** The adapter whose world is being opened; the next integrated server to start takes its context. */
    private static Minecraft263HostingAdapter opening;
    private static boolean listening;
    /** Hosted servers that have started and not yet stopped. */
    private static final Map<MinecraftServer, Minecraft263HostingAdapter> HOSTED =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final HostedServerContext context;
    private final String levelName;
    private final CompletableFuture<IntegratedServer> started = new CompletableFuture<>();
    private boolean requested;
    private volatile boolean cancelled;
    private volatile IntegratedServer server;
    private volatile Path save;

    public Minecraft263HostingAdapter(HostedServerContext context) {
        this.context = context;
        this.levelName = SAVE_PREFIX + context.session().id().value();
    }

    /**
     * Creates the room's world and completes once its server runs Veiled, or fails when Veiled
     * could not start on it. Only one world is opened per adapter.
     */
    public CompletableFuture<IntegratedServer> start(Screen parent) {
        if (requested) throw new IllegalStateException("Hosted world was already opened");
        requested = true;
        listen();
        synchronized (Minecraft263HostingAdapter.class) {
            opening = this;
        }
        // Adventure on peaceful: players only act through the mod, and nothing spawns to harm
        // them in the waiting area.
        LevelSettings settings = new LevelSettings(levelName, GameType.ADVENTURE, false, Difficulty.PEACEFUL,
                false, new GameRules(FeatureFlags.DEFAULT_FLAGS), WorldDataConfiguration.DEFAULT);
        Minecraft.getInstance().createWorldOpenFlows().createFreshLevel(levelName, settings,
                WorldOptions.defaultWithRandomSeed(), WorldPresets::createNormalWorldDimensions, parent);
        return started;
    }

    /**
     * Completes the start on the client thread once the server has gone through its start, which
     * Veiled either finished (a manager exists) or recorded as failed.
     */
    public void tick() {
        IntegratedServer running = server;
        if (running == null || started.isDone() || cancelled) return;
        RuntimeException failure = HostedServerContexts.failure(running);
        if (failure != null) started.completeExceptionally(failure);
        else if (ServerRuntime.find(running) != null) started.complete(running);
    }

    /**
     * Stops the room's server when it runs as the client's world. Before the server existed, the
     * context's package source is released here, since no server will take charge of it.
     */
    public void cancel() {
        cancelled = true;
        synchronized (Minecraft263HostingAdapter.class) {
            if (opening == this) opening = null;
        }
        Minecraft client = Minecraft.getInstance();
        IntegratedServer running = server;
        if (running != null && client.getSingleplayerServer() == running) {
            client.disconnectFromWorld(Component.translatable("hosting.veiled.stopped"));
        } else if (!HostedServerContexts.bound(context)) {
            context.source().close();
        }
        started.cancel(false);
    }

    /**
     * Opens the running server to LAN on a free port and returns it; its port is the one
     * announced to guests.
     */
    public static IntegratedServer publish(IntegratedServer server) throws IOException {
        if (server.isPublished()) return server;
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before the server binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        if (!server.publishServer(GameType.ADVENTURE, false, port)) {
            throw new IOException("The hosted world could not be opened to the network");
        }
        return server;
    }

    /** Deletes hosted saves left behind by a client that stopped without cleaning up. */
    public static void recoverSaves() {
        Path saves = Minecraft.getInstance().gameDirectory.toPath().resolve("saves");
        if (!Files.isDirectory(saves)) return;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(saves, SAVE_PREFIX + "*")) {
            for (Path entry : entries) delete(entry);
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Could not look for leftover hosted saves in {}", saves, failure);
        }
    }

    /** Server-stopped hook: a hosted server's start ends here if it never finished, and its save goes. */
    public static void stopped(MinecraftServer server) {
        Minecraft263HostingAdapter adapter = HOSTED.remove(server);
        if (adapter == null) return;
        adapter.started.completeExceptionally(new IllegalStateException("Hosted world stopped"));
        if (adapter.save != null) delete(adapter.save);
    }

    private static synchronized void listen() {
        if (listening) return;
        listening = true;
        ServerLifecycleEvents.SERVER_STARTING.register(Minecraft263HostingAdapter::starting);
    }

    /**
     * Runs on the server thread before Veiled's start hook, so the context is bound when Veiled
     * looks for it. A cancelled opening still records the server, so its save is deleted once it
     * stops.
     */
    private static void starting(MinecraftServer server) {
        Minecraft263HostingAdapter adapter;
        synchronized (Minecraft263HostingAdapter.class) {
            adapter = opening;
            if (adapter == null || !(server instanceof IntegratedServer)) return;
            opening = null;
        }
        adapter.save = server.getWorldPath(LevelResource.ROOT);
        adapter.server = (IntegratedServer) server;
        HOSTED.put(server, adapter);
        if (!adapter.cancelled) {
            HostedServerContexts.bind(server, adapter.context);
            return;
        }
        // Cancelled while the world was being created: the client leaves it again as soon as it
        // can.
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (client.getSingleplayerServer() == server) {
                client.disconnectFromWorld(Component.translatable("hosting.veiled.stopped"));
            }
        });
    }

    /** Removes a save folder and everything in it; a failure leaves it for the next recovery. */
    private static void delete(Path directory) {
        try (Stream<Path> files = Files.walk(directory)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Could not delete hosted save {}", directory, failure);
        }
    }
}
