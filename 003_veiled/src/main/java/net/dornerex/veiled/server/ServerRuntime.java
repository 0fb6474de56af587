/*
 * Connects Veiled to a Minecraft server through Fabric event callbacks, and keeps one GameManager
 * and one ServerDiagnostics for each server object, matched by reference. On server start,
 * diagnostics are created first, then the manager is assembled and its services started. Each tick
 * is timed from the START to the END callback, runs queued manager tasks first and the synchronous
 * Veiled tick last. Player join, disconnect, respawn and level changes are forwarded to the
 * manager. Stopping shuts the manager down; stopped releases voice, admissions and telemetry, and
 * drops the manager only after its shutdown future completes without error.
 */
package net.dornerex.veiled.server;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.MemoryDiagnostics;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionObserver;
import net.dornerex.veiled.infrastructure.voice.VoiceServerReadiness;
import net.dornerex.veiled.infrastructure.voice.WaitingVoiceBindings;
import net.dornerex.veiled.infrastructure.voice.hosting.HostedVoiceEndpoints;
import net.dornerex.veiled.infrastructure.world.runtime.Minecraft263PrimaryLobbyAdapter;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.network.payload.spatial.BoundaryProtocolPayload;
import net.dornerex.veiled.network.payload.spatial.SpatialProtocolPayload;
import net.dornerex.veiled.server.assembly.FailedConstructionCleanup;
import net.dornerex.veiled.server.assembly.GameManagerAssembly;
import net.dornerex.veiled.server.connection.PlayerSafetyPolicy;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.hosting.ManagedHostBootstrap;
import net.dornerex.veiled.server.hosting.lan.DedicatedLanAdvertising;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.telemetry.CloseAttempt;
import net.dornerex.veiled.telemetry.OwnerQuiescenceOutcome;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryObservation;
import net.dornerex.veiled.telemetry.TelemetryRuntime;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * Has no instances; all state is static and keyed by the MinecraftServer object, so other code
 * reaches it through the static lookups below.
 */
public final class ServerRuntime {

    /**
     * The IdentityHashMap compares keys by reference, not equals. Entries are added on
     * SERVER_STARTED and removed only in settleStoppedServer, which also locks this map for its
     * check-then-remove.
     */
    private static final Map<MinecraftServer, GameManager> MANAGERS =
        Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Holds the System.nanoTime stamp taken at tick start. The END tick callback removes it to
     * compute the SERVER_TICK duration, and SERVER_STOPPED removes any stamp left over.
     */
    private static final Map<MinecraftServer, Long> tickStarted =
        new IdentityHashMap<>();

    /**
     * Filled on SERVER_STARTED before the manager exists, so startup failures can still be
     * recorded. Removed and closed on SERVER_STOPPED.
     */
    private static final Map<MinecraftServer, ServerDiagnostics> DIAGNOSTICS =
        Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Returns null before SERVER_STARTED and after SERVER_STOPPED, so callers must check the
     * result.
     */
    static ServerDiagnostics diagnostics(MinecraftServer server) {
        return DIAGNOSTICS.get(server);
    }
    /**
     * Does nothing when the server has no diagnostics. LinkageError is caught as well, so a class
     * that fails to load inside diagnostics does not reach the failing caller.
     */
    public static void recordFailure(MinecraftServer server,
                                     PerformanceStage stage,
                                     Throwable failure, UUID match) {
        try {
            var diagnostics = DIAGNOSTICS.get(server);
            if (diagnostics != null) diagnostics.failure(stage, failure, match);
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostics faults are never propagated to the caller.
        }
    }
    /**
     * Follows the same null check and swallowing rules as recordFailure, for a failure reported by
     * the resolution observer.
     */
    public static void recordResolutionFailure(MinecraftServer server, UUID match,
                                               ResolutionObserver.Failure failure) {
        try {
            var diagnostics = DIAGNOSTICS.get(server);
            if (diagnostics != null) diagnostics.resolutionFailure(match, failure);
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostics faults are never propagated to the caller.
        }
    }
    /**
     * Follows the same null check and swallowing rules as recordFailure, for editor preparation
     * failures.
     */
    public static void recordEditorPreparationFailure(
        MinecraftServer server, Throwable failure,
        ServerDiagnostics.EditorPreparation editor) {
        try {
            var diagnostics = DIAGNOSTICS.get(server);
            if (diagnostics != null) diagnostics.editorPreparationFailure(failure, editor);
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostics faults are never propagated to the caller.
        }
    }

    private ServerRuntime() {}

    /**
     * Each call adds another full set of Fabric listeners, so it is meant to run once during
     * initialization.
     */
    public static void register() {
        HostedAdmissions.register();
        ServerLifecycleEvents.SERVER_STARTING.register(PrimaryLobbyBootstrap::beforeLevelsOpen);
        // During configuration the client must accept both Veiled payload types. The spatial type
        // is checked first, so a client missing both sees only the spatial protocol message.
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            if (!ServerConfigurationNetworking.canSend(handler, SpatialProtocolPayload.TYPE)) {
                handler.disconnect(Component.translatable("disconnect.veiled.spatial_protocol"));
            } else if (!ServerConfigurationNetworking.canSend(
                handler, BoundaryProtocolPayload.TYPE
            )) {
                handler.disconnect(Component.translatable("disconnect.veiled.boundary_protocol"));
            }
        });
        // Runs whatever the success flag says, dropping the world host's editor geometry so it is
        // rebuilt from the reloaded resources.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            GameManager manager = MANAGERS.get(server);
            if (manager != null) manager.worldHost.invalidateEditorGeometry();
        });

        // The timestamp is taken before queued tasks run, so SERVER_TICK covers them as well as
        // vanilla work and the END callback.
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            tickStarted.put(server, System.nanoTime());
            ServerDiagnostics diagnostics = DIAGNOSTICS.get(server);
            if (diagnostics != null) diagnostics.started();
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                // Java skips close for a null resource, so the tasks still run without a scope
                // when diagnostics are absent.
                try (ServerDiagnostics.Scope ignored =
                    diagnostics == null ? null
                        : diagnostics.enter(PerformanceStage.SERVER_QUEUED_TASKS)) {
                    manager.runNextTickTasks();
                }
            }
        });

        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
            (player, origin, destination) -> {
                // The manager is looked up through the destination level's server.
                GameManager manager = MANAGERS.get(destination.getServer());
                if (manager != null) manager.scenes().changedLevel(player);
            }
        );

        // Hands the respawned player over only when Veiled tracks the old one. For example, a
        // player with just a spatial connection gives restricted=false and managedScene=false, but
        // hasConnection is true. Such a player is passed to playerReplaced with false and skips
        // the safety policy.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            GameManager manager = MANAGERS.get(newPlayer.level().getServer());
            if (manager == null) {
                return;
            }
            boolean restricted = manager.connections().restrictedPlayer(newPlayer);
            boolean managedScene = manager.spatialContexts().hasAttachment(oldPlayer)
                || manager.scenes().hasPendingPlacement(oldPlayer)
                || manager.scenes().ownsFallbackPlacement(oldPlayer)
                || manager.previews().owns(oldPlayer)
                || manager.publicLobby().readyLobby().map(lobby -> lobby.ownsOccupant(oldPlayer))
                    .orElse(false);
            if (!restricted && !managedScene
                && !manager.spatialContexts().hasConnection(oldPlayer)) {
                return;
            }
            if (restricted) {
                Veiled.LOGGER.error("Restricted Veiled player {} unexpectedly respawned",
                    newPlayer.getGameProfile().name());
            }
            // The safety policy is applied to the new player object before the manager swaps its
            // references.
            if (restricted || managedScene) PlayerSafetyPolicy.enforce(newPlayer);
            manager.playerReplaced(oldPlayer, newPlayer, restricted || managedScene);
        });

        // VoiceServerReadiness and diagnostics are registered before the try, so an assembly
        // failure below is still recorded.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            VoiceServerReadiness.register(server);
            ServerDiagnostics diagnostics = new ServerDiagnostics(server);
            DIAGNOSTICS.put(server, diagnostics);
            TelemetryHub.registerThread(Thread.currentThread(), "server");
            telemetryEvent("server.started");
            try {
                HostedServerContext context = HostedServerContexts.get(server);
                if (context != null) ManagedHostBootstrap.prepare(server, context);
                // The lobby adapter is initialized only when a primary lobby startup is registered
                // for this server, and before the manager is assembled.
                if (PrimaryLobbyBootstrap.find(server) != null) {
                    Minecraft263PrimaryLobbyAdapter.initializeBeforeAdmission(server);
                }
                GameManager manager = GameManagerAssembly.create(server, context);
                // The manager is stored before its advertisement, public lobby and waiting voice
                // start, so lookups during those calls find it.
                MANAGERS.put(server, manager);
                manager.startHostedAdvertisement();
                manager.publicLobby().start();
                manager.waitingVoice.refresh();
                // Waiting voice bindings collected for this server are taken and bound only after
                // the waiting voice has been refreshed.
                manager.bindWaitingVoice(WaitingVoiceBindings.take(server));
                DedicatedLanAdvertising.start(server);
                diagnostics.running();
            } catch (RuntimeException failure) {
                // The failure is recorded for every server. Only the response that follows differs
                // between hosted and non-hosted servers.
                diagnostics.failure(PerformanceStage.SERVER_MATCH_STARTUP, failure);
                if (HostedServerContexts.get(server) == null) {
                    throw failure;
                }
                // A hosted server is marked failed and keeps admissions locked instead of
                // continuing without Veiled.
                HostedServerContexts.failed(server, failure);
                HostedAdmissions.locked(server, true);
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
                // Failed construction cleanup, LAN advertising and admissions advance every tick,
                // even when no manager exists after a failed startup.
                FailedConstructionCleanup.advance(server);
                DedicatedLanAdvertising.tick(server);
                HostedAdmissions.tick(server);
                GameManager manager = MANAGERS.get(server);
                if (manager == null) return;

                // The whole synchronous Veiled tick is timed as one stage.
                try (var ignored = PerformanceTimer.start(PerformanceStage.SERVER_VEILED_TICK)) {
                    // Spatial contexts are published and pending boundaries flushed before the
                    // manager tick. Boundaries are refreshed afterwards, so they reflect state
                    // changed during the tick.
                    manager.spatialContexts().publish(server);
                    manager.boundaries().flush();
                    manager.tick();
                    manager.boundaries().refreshAll();
                    manager.publishLanListing();
                }
            } finally {
                // The finally block records the tick time and marks diagnostics complete even if
                // the Veiled tick throws. A null stamp means no START callback ran for this
                // server.
                Long started = tickStarted.remove(server);
                if (started != null) {
                    try {
                        PerformanceRegistry.shared.record(
                            PerformanceStage.SERVER_TICK, System.nanoTime() - started);
                    } catch (RuntimeException | LinkageError ignored) {
                        // Measurement failures must not fail the tick.
                    }
                }
                ServerDiagnostics diagnostics = DIAGNOSTICS.get(server);
                if (diagnostics != null) diagnostics.completed();
            }
        });

        // The participant network receives the player with the raw connection from the mixin
        // accessor, and then player initialization is queued.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                manager.participantNetwork()
                    .join(handler.getPlayer(),
                        ((HostingCommonConnectionAccess)handler).veiled$connection());
                manager.connections().queuePlayerInitialization(handler.getPlayer());
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            GameManager manager = MANAGERS.get(server);
            if (manager != null) {
                // The participant network is told about the disconnect, by UUID and connection,
                // before the manager's own disconnect handling.
                manager.participantNetwork().disconnect(
                    handler.getPlayer().getUUID(),
                    ((HostingCommonConnectionAccess)handler).veiled$connection());
                manager.onDisconnectEvent(handler.getPlayer());
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // The manager is read before anything is released, so the memory log below can compare
            // it with what remains in the map.
            GameManager manager = MANAGERS.get(server);
            FailedConstructionCleanup.advance(server);
            // Cleanup is advanced once more. The manager is settled only when failed construction
            // cleanup reports it has settled; otherwise the map entry stays.
            boolean constructionSettled = FailedConstructionCleanup.settled(server);
            PrimaryLobbyBootstrap.clearStartup(server);
            PrimaryLobbyBootstrap.clearStartup(server);
            VoiceServerReadiness.unregister(server);
            DedicatedLanAdvertising.stop(server);
            // Diagnostics are removed before the try, so failures after this point are no longer
            // recorded for this server.
            ServerDiagnostics diagnostics = DIAGNOSTICS.remove(server);
            if (diagnostics != null) diagnostics.close();
            try {
                VoiceRoutingRegistry.closeServer(server);
                HostedAdmissions.release(server);
                WaitingVoiceBindings.stopped(server);
                if (constructionSettled) {
                    settleStoppedServer(server, manager);
                }
                tickStarted.remove(server);
                if (MemoryDiagnostics.enabled()) {
                    // managerRemoved is usually false here, because removal happens only when the
                    // shutdown future completes.
                    Veiled.LOGGER.info("[MEM] server-stopped managerRemoved={} remainingManagers={}",
                        MANAGERS.get(server) != manager, MANAGERS.size());
                    MemoryDiagnostics.logJvm("server-stopped");
                }
            } finally {
                // The stopped event and thread unregistration always run, whatever fails in the
                // try block.
                telemetryEvent("server.stopped");
                TelemetryHub.unregisterThread(Thread.currentThread());
                if (server.isDedicatedServer()) {
                    // Only a dedicated server process closes the telemetry hub.
                    CloseAttempt attempt = TelemetryHub.requestClose();
                    // Owner quiescence is completed only if this attempt wins the right to begin
                    // it. finishClose is called in either case.
                    if (attempt.tryBeginOwnerQuiescence()) {
                        attempt.completeOwnerQuiescence(OwnerQuiescenceOutcome.COMPLETED);
                    }
                    TelemetryHub.finishClose(attempt);
                }
            }
        });
        // Runs before SERVER_STOPPED. Advertising, hosted voice endpoints and admissions stop, and
        // failed construction is drained, before the manager shuts down.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ServerDiagnostics diagnostics = DIAGNOSTICS.get(server);
            DedicatedLanAdvertising.stop(server);
            if (diagnostics != null) diagnostics.stopping();
            HostedServerContext hosted = HostedServerContexts.get(server);
            if (hosted != null) HostedVoiceEndpoints.close(hosted.session());
            HostedAdmissions.stop(server);
            FailedConstructionCleanup.drain(server);
            GameManager manager = MANAGERS.get(server);
            if (manager == null) return;
            try {
                manager.shutdown();
            } catch (RuntimeException failure) {
                // The failure is recorded under STORAGE_CLOSE and not rethrown, so the rest of
                // server stopping continues.
                if (diagnostics != null) diagnostics.failure(PerformanceStage.STORAGE_CLOSE, failure);
                // Cleanup failures are logged so the server can keep stopping.
                Veiled.LOGGER.error("Veiled cleanup failed while the server was stopping", failure);
            }
        });
    }

    /**
     * Chooses one future to wait on. Without a manager it is the lobby release; otherwise it is
     * the manager's settled shutdown. Both are handled by the same completion callback.
     */
    private static void settleStoppedServer(
        MinecraftServer server, GameManager manager) {
        HostedServerContext context = HostedServerContexts.get(server);
        CompletableFuture<Void> settled;
        try {
            settled = manager == null
                ? PrimaryLobbyBootstrap.releaseAfter(server, CompletableFuture.completedFuture(null))
                : manager.finishShutdown().settled();
        } catch (RuntimeException failure) {
            // A synchronous throw is turned into a failed future, so it takes the same logging
            // path as an asynchronous failure.
            settled = CompletableFuture.failedFuture(failure);
        }
        // The manager and hosted context are released only after shutdown settled successfully.
        settled.whenComplete((ignored, failure) -> {
            if (failure != null) {
                Veiled.LOGGER.error("Server shutdown retained save ownership", failure);
                return;
            }
            // The synchronized map wrapper uses itself as its lock, so this block holds other map
            // operations off during the check and removal.
            synchronized (MANAGERS) {
                // Stops here if the map no longer holds this manager, so a manager registered
                // later for the same server is not removed.
                if (MANAGERS.get(server) != manager) return;
                // The hosted context is released, if it is still the current one, before the
                // manager leaves the map.
                HostedServerContexts.releaseIfCurrent(server, context);
                MANAGERS.remove(server, manager);
            }
        });
    }

    /**
     * Submits an info observation tagged runtime=server. It does nothing while no telemetry
     * runtime exists.
     */
    private static void telemetryEvent(String category) {
        try {
            TelemetryRuntime runtime = TelemetryHub.runtime();
            if (runtime != null) {
                runtime.submit(TelemetryObservation.info(category, Map.of("runtime", "server")));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Telemetry lifecycle/export defects cannot veto server startup or shutdown.
        }
    }

    /**
     * Throws IllegalStateException when no manager is registered, for example before startup
     * finished or after shutdown settled. find gives a nullable lookup.
     */
    public static GameManager get(MinecraftServer server) {
        GameManager manager = MANAGERS.get(server);
        if (manager == null) {
            throw new IllegalStateException("Veiled GameManager not initialized");
        }
        return manager;
    }

    /**
     * Returns the registered manager, or null when the server is null or has none.
     */
    public static GameManager find(MinecraftServer server) {
        return server == null ? null : MANAGERS.get(server);
    }
}
