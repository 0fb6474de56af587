/*
 * Connects the mod to Fabric server events and keeps one GameManager per running server. The
 * manager is created on SERVER_STARTED, shut down on SERVER_STOPPING and removed on
 * SERVER_STOPPED. Every handler checks that a manager exists, so most events before start or after
 * stop do nothing. Each tick runs queued tasks at its start and the game tick at its end, and the
 * span between is recorded as the server tick time. Joins and unexpected respawns of restricted
 * players queue player initialization, and disconnects go to the manager.
 */
package net.dornerex.veiled.server;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.MemoryDiagnostics;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.voice.VeiledVoiceRouting;
import net.minecraft.server.MinecraftServer;

public final class ServerRuntime {

    /**
     * Keyed by object identity, so each server instance maps to its own entry whatever its equals
     * does. Both maps are static and shared by every server in the process.
     */
    private static final Map<MinecraftServer, GameManager> MANAGERS = new IdentityHashMap<>();
    private static final Map<MinecraftServer, Long> tickStarted = new IdentityHashMap<>();

    private ServerRuntime() {
    }

    public static void register() {
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                manager.worldHost.invalidateEditorGeometry();
            }
        });
        // Run tasks queued during the previous tick at the start of this one.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            // Taken before the queued tasks run so the recorded tick time includes them, and
            // stored even when no manager exists.
            tickStarted.put(server, System.nanoTime());
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                try (var ignored = PerformanceTimer.start(PerformanceStage.SERVER_QUEUED_TASKS)) {
                    manager.runNextTickTasks();
                }
            }
        });
        // A respawn of a player the manager calls restricted is logged as an error. Protection is
        // then reapplied and initialization queued again. Other players fall through with nothing
        // done.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            GameManager manager = MANAGERS.get(newPlayer.level().getServer());
            if (manager != null && manager.restrictedPlayer(newPlayer)) {
                Veiled.LOGGER.error(
                        "Restricted Veiled player {} unexpectedly respawned",
                        newPlayer.getGameProfile().name()
                );
                PlayerSafetyPolicy.enforce(newPlayer);
                manager.queuePlayerInitialization(newPlayer);
                return;
            }
        });
        ServerLifecycleEvents.SERVER_STARTED.register(
                server -> MANAGERS.put(server, new GameManager(server))
        );
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                try (var ignored = PerformanceTimer.start(PerformanceStage.SERVER_VEILED_TICK)) {
                    manager.tick();
                }
            }
            // Removing the start time keeps the map from holding stale entries. A tick end with no
            // recorded start records nothing.
            Long started = tickStarted.remove(server);
            if (started != null) {
                PerformanceRegistry.shared.record(
                        PerformanceStage.SERVER_TICK,
                        System.nanoTime() - started
                );
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                manager.queuePlayerInitialization(handler.getPlayer());
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                manager.onDisconnectEvent(handler.getPlayer());
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Voice routing is cleared on every stop, even for a server with no manager.
            VeiledVoiceRouting.clear();
            GameManager removed = MANAGERS.remove(server);
            tickStarted.remove(server);
            // Release portal state still held by the active match.
            if (removed != null
                    && removed.startup.activeMatch != null
                    && removed.startup.activeMatch.portalStates() != null) {
                removed.startup.activeMatch.portalStates().release();
            }
            if (MemoryDiagnostics.enabled()) {
                Veiled.LOGGER.info("[MEM] server-stopped managerRemoved={} remainingManagers={}", removed != null, MANAGERS.size());
                MemoryDiagnostics.logJvm("server-stopped");
            }
        });
        // Runs while the manager is still registered, before SERVER_STOPPED removes it. A
        // RuntimeException from shutdown is logged so stopping continues, while other throwables
        // propagate.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            GameManager manager = MANAGERS.get(server);
            if (manager == null) {
                return;
            }
            try {
                manager.shutdown();
            } catch (RuntimeException failure) {
                Veiled.LOGGER.error("Veiled cleanup failed while the server was stopping", failure);
            }
        });
    }

    /**
     * Use where a manager must exist; it throws rather than return null before the server has
     * started or after it stopped.
     */
    public static GameManager get(MinecraftServer server) {
        var manager = MANAGERS.get(server);
        if (manager == null) {
            throw new IllegalStateException("Veiled GameManager not initialized");
        }
        return manager;
    }

    /**
     * Obtains a manager without failing when the server has no Veiled state.
     *
     * @param server server instance or {@code null}
     * @return manager, or {@code null} if none is registered for the server
     */
    public static GameManager find(MinecraftServer server) {
        return server == null ? null : MANAGERS.get(server);
    }
}
