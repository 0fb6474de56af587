/*
 * Loads the navigation graph for the current match on the client. A manifest from the server first
 * triggers a disk cache lookup by hash on a worker thread. On a miss or error, the client requests
 * the graph, rebuilds it from fragments, stores it in the cache and installs the result into
 * ClientNavigationService. Network handlers and worker completions all hop onto the client thread,
 * so the static state is only changed there. A generation counter, bumped by clear, makes late
 * async results be dropped, and a tick counter drives re-requests. The class also registers a
 * client command to reset or export performance data.
 */
package net.dornerex.veiled.client.navigation;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceReportWriter;
import net.dornerex.veiled.debug.performance.PerformanceSnapshot;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.navigation.NavigationAccessSnapshot;
import net.dornerex.veiled.navigation.NavigationFragmentAssembler;
import net.dornerex.veiled.navigation.PreparedNavigationGraph;
import net.dornerex.veiled.network.payload.NavigationAccessPayload;
import net.dornerex.veiled.network.payload.NavigationGraphFragmentPayload;
import net.dornerex.veiled.network.payload.NavigationGraphRequestPayload;
import net.dornerex.veiled.network.payload.NavigationManifestPayload;
import net.dornerex.veiled.world.WorldIoExecutor;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class NavigationGraphReceiver {
    /**
     * Shared worker for cache reads, cache writes and report export; it is terminated when the
     * client stops.
     */
    private static final WorldIoExecutor worker = new WorldIoExecutor("Veiled-Client-Artifact", 4);
    /**
     * Disk cache under the game directory, keyed by the manifest hash.
     */
    private static final ClientNavigationCache cache = new ClientNavigationCache(
            FabricLoader.getInstance().getGameDir().resolve("cache/veiled/navigation"));
    private static NavigationManifestPayload manifest;
    private static NavigationFragmentAssembler transfer;

    /**
     * Incremented by clear; each async completion captures it and returns without effect if it has
     * changed since the work started.
     */
    private static long generation;
    /**
     * Counts client ticks since registration; retryAt is an absolute value on this counter.
     */
    private static int ticks;
    private static int retryAt;
    /**
     * Number of graph requests sent for the current manifest; reset to zero when a new manifest
     * arrives.
     */
    private static int retries;
    /**
     * Set once a graph is installed; it stops tick retries and makes later fragments be ignored.
     */
    private static boolean ready;

    private NavigationGraphReceiver() {
    }

    /**
     * Call once during client setup; it wires the command, payload receivers and lifecycle events
     * that drive the rest of this class.
     */
    public static void register() {
        ClientNavigationService.register();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registries) -> {
            var command = ClientCommands.<FabricClientCommandSource>literal("veiled-client-performance");
            command.then(ClientCommands.literal("reset").executes(context -> {
                PerformanceRegistry.shared.reset();
                context.getSource().sendFeedback(
                        Component.translatable("command.veiled.client_performance.reset"));
                return 1;
            }));
            // The snapshot is taken when the command runs. Only the file write goes to the worker,
            // and the feedback is sent back on the client thread.
            command.then(ClientCommands.literal("export").executes(context -> {
                PerformanceSnapshot snapshot = PerformanceRegistry.shared.snapshot();
                Path destination = FabricLoader.getInstance().getGameDir().resolve("debug/veiled/performance-client");
                worker.supplyTimed(PerformanceStage.NAVIGATION_ARTIFACT_WRITE, () ->
                                PerformanceReportWriter.write(destination, snapshot))
                        .whenComplete((path, failure) -> Minecraft.getInstance().execute(() -> {
                            if (failure == null) {
                                context.getSource().sendFeedback(Component.translatable(
                                        "command.veiled.client_performance.report", path.toString()));
                            } else {
                                context.getSource().sendError(Component.translatable(
                                        "command.veiled.client_performance.export_failed"));
                            }
                        }));
                return 1;
            }));
            dispatcher.register(command);
        });
        // Each receiver defers to the client thread, so the static fields are never touched from
        // the network thread.
        ClientPlayNetworking.registerGlobalReceiver(NavigationManifestPayload.TYPE, (payload, context) ->
                context.client().execute(() -> receive(payload)));
        ClientPlayNetworking.registerGlobalReceiver(NavigationGraphFragmentPayload.TYPE, (payload, context) ->
                context.client().execute(() -> fragment(payload)));
        ClientPlayNetworking.registerGlobalReceiver(NavigationAccessPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // Access updates apply only to the match of the current manifest; one that
                    // arrives before a manifest, or for another match, is dropped.
                    if (manifest != null && manifest.matchId().equals(payload.matchId())) {
                        ClientNavigationService.access(new NavigationAccessSnapshot(
                                payload.revision(), payload.permitted(), payload.blockedPortals()));
                    }
                }));
        // Disconnecting clears everything, so a new connection starts without a stale manifest or
        // graph.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> worker.terminate());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            // Re-requests once the deadline passes while a manifest is held and not yet installed.
            // It stops after three requests have been counted.
            if (manifest != null && !ready && ticks >= retryAt && retries < 3) {
                request();
            }
        });
    }

    private static void receive(NavigationManifestPayload next) {
        // Clearing first bumps the generation, which voids any cache load or store still pending
        // for the previous manifest.
        clear();
        manifest = next;
        retries = 0;
        // The deadline is also set here, so a slow cache read still leads to a request after 400
        // ticks.
        retryAt = ticks + 400;
        long requestGeneration = generation;
        worker.supplyTimed(PerformanceStage.NAVIGATION_ARTIFACT_READ, () -> cache.load(next.hash()))
                .whenComplete((graph, error) -> Minecraft.getInstance().execute(() -> {
                    if (requestGeneration != generation) {
                        return;
                    }
                    // A null graph is treated as a cache miss; a miss and a failed read both fall
                    // back to asking the server.
                    if (error == null && graph != null) {
                        install(next, graph);
                    } else {
                        request();
                    }
                }));
    }

    private static void request() {
        // Each request starts a fresh assembler, discarding any fragments gathered by an earlier
        // attempt.
        transfer = new NavigationFragmentAssembler(manifest.length(), manifest.fragments());
        retries++;
        retryAt = ticks + 400;
        ClientPlayNetworking.send(new NavigationGraphRequestPayload(manifest.matchId(), manifest.hash()));
    }

    private static void fragment(NavigationGraphFragmentPayload payload) {
        // Fragments are ignored before any request, after install, or when their match id or hash
        // differs from the current manifest.
        if (manifest == null || transfer == null || ready
                || !manifest.matchId().equals(payload.matchId())
                || !manifest.hash().equals(payload.hash())) {
            return;
        }
        try {
            // Every matching fragment pushes the deadline back, so a transfer that is still
            // arriving is not re-requested.
            retryAt = ticks + 400;
            // On false, the method returns and waits for later fragments; only a true result goes
            // on to finish.
            if (!transfer.accept(payload.index(), payload.bytes())) {
                return;
            }
            byte[] bytes = transfer.finish();
            // Dropping the assembler makes the guard above ignore duplicate or late fragments for
            // this transfer.
            transfer = null;
            // The manifest and generation are captured so the completion checks and installs
            // against the state that sent this transfer.
            NavigationManifestPayload current = manifest;
            long requestGeneration = generation;
            worker.supplyTimed(PerformanceStage.NAVIGATION_ARTIFACT_WRITE, () -> cache.store(current.hash(), bytes))
                    .whenComplete((graph, storeFailure) -> Minecraft.getInstance().execute(() -> {
                        if (requestGeneration != generation) {
                            return;
                        }
                        if (storeFailure == null) {
                            install(current, graph);
                        } else {
                            // ready stays false, so the tick handler requests again while fewer
                            // than three requests have been counted.
                            Veiled.LOGGER.warn("Navigation artifact rejected", storeFailure);
                        }
                    }));
        } catch (IllegalArgumentException failure) {
            // A bad fragment or a failed assembly discards the transfer; later fragments are
            // ignored until a retry makes a new assembler.
            transfer = null;
        }
    }

    private static void install(NavigationManifestPayload current, PreparedNavigationGraph graph) {
        // A graph whose revision differs from the manifest is not installed; the deadline is moved
        // 400 ticks on so the tick handler requests again.
        if (graph.graph().revision() != current.revision()) {
            retryAt = ticks + 400;
            return;
        }
        ready = true;
        ClientNavigationService.install(current.matchId(), current.dimension(), graph);
    }

    /**
     * Clears only when the ended match is the one whose manifest is held; other ids leave state
     * alone.
     */
    public static void ended(UUID match) {
        if (manifest != null && manifest.matchId().equals(match)) {
            clear();
        }
    }

    private static void clear() {
        // Bumped before anything else, so completions already queued see a new generation and skip
        // their work.
        generation++;
        manifest = null;
        transfer = null;
        ready = false;
        ClientNavigationService.clear();
    }
}
