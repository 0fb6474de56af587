/*
 * Fetches the server's navigation graph for the current spatial context and hands it to
 * ClientNavigationService, keeping all state in static fields. A manifest payload resets that
 * state and first tries the on-disk cache on a worker. On a cache miss, request() opens a
 * NavigationFragmentAssembler and asks the server for fragments, and a finished assembly is stored
 * and decoded on the worker. Worker results pass through DecodeCompletions and are drained each
 * client tick, where they are checked against the current context and connection epoch before
 * install. Access payloads wait in pendingAccess and are applied once a graph with the same hash
 * is installed.
 */
package net.dornerex.veiled.client.navigation;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.client.session.SpatialWorkOwner;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceReportWriter;
import net.dornerex.veiled.debug.performance.PerformanceSnapshot;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationAccessSnapshot;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationFragmentAssembler;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationAdmission;
import net.dornerex.veiled.infrastructure.navigation.storage.NavigationCapacityException;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationAccessPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationGraphFragmentPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationGraphRequestPayload;
import net.dornerex.veiled.network.payload.gameplay.spatial.NavigationManifestPayload;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public final class NavigationGraphReceiver {

    private static final WorldIoExecutor worker = new WorldIoExecutor("Veiled-Client-Artifact", 4);
    private static final ClientNavigationCache cache = new ClientNavigationCache(
            FabricLoader.getInstance().getGameDir().resolve("cache/veiled/navigation"));
    private static NavigationManifestPayload manifest;
    private static NavigationFragmentAssembler transfer;
    private static int ticks;
    /**
     * Tick at which the end-of-tick handler may send another graph request; it is pushed 400 ticks
     * ahead on each manifest, request, accepted fragment and rejected install, or 40 ticks ahead
     * after capacity pressure.
     */
    private static int retryAt;
    /**
     * Requests sent for the current manifest; receive resets it, and the tick handler stops
     * re-requesting once it reaches 3.
     */
    private static int retries;
    /**
     * ready means an artifact for the manifest passed install's checks; decoding means a worker
     * job is in flight; decoded holds an accepted artifact until the client level is in the
     * manifest's dimension.
     */
    private static boolean ready;
    private static boolean decoding;
    private static LoadedNavigationArtifact decoded;
    private static final DecodeCompletions completions = new DecodeCompletions();
    private static NavigationAccessPayload pendingAccess;
    /**
     * Epoch captured when the manifest arrived; current() rejects work once the client's
     * connection epoch has moved on.
     */
    private static long connectionEpoch;

    private NavigationGraphReceiver() {
    }

    public static void register() {
        ClientNavigationService.register();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registries) -> {
            LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommands.literal(
                    "veiled-client-performance");
            root.then(ClientCommands.literal("reset").executes(command -> {
                PerformanceRegistry.shared.reset();
                command.getSource().sendFeedback(
                        Component.translatable("command.veiled.client_performance.reset"));
                return 1;
            }));
            // The snapshot is taken on the client thread and written on the worker, and the file
            // or failure is reported back on the client thread through Minecraft.execute.
            root.then(ClientCommands.literal("export").executes(command -> {
                PerformanceSnapshot snapshot = PerformanceRegistry.shared.snapshot();
                Path output = FabricLoader.getInstance().getGameDir()
                        .resolve("debug/veiled/performance-client");
                worker.supplyTimed(PerformanceStage.NAVIGATION_ARTIFACT_WRITE,
                                () -> PerformanceReportWriter.write(output, snapshot))
                        .whenComplete((file, throwable) -> Minecraft.getInstance().execute(
                                () -> {
                                    if (throwable == null) {
                                        command.getSource().sendFeedback(Component.translatable(
                                                "command.veiled.client_performance.report",
                                                file.toString()));
                                    } else {
                                        command.getSource().sendError(Component.translatable(
                                                "command.veiled.client_performance.export_failed"));
                                    }
                                }));
                return 1;
            }));
            dispatcher.register(root);
        });
        // Each payload handler re-posts to the client thread, so these handlers touch the static
        // state there.
        ClientPayloadDispatch.register(
                NavigationManifestPayload.TYPE,
                (payload, context) -> context.client().execute(() -> receive(payload)));
        ClientPayloadDispatch.register(
                NavigationGraphFragmentPayload.TYPE,
                (payload, context) -> context.client().execute(() -> fragment(payload)));
        ClientPayloadDispatch.register(
                NavigationAccessPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (!attached(payload.matchId(), payload.contextSequence())) {
                        return;
                    }
                    // Access for a graph other than the current manifest's is dropped; with no
                    // manifest yet it is kept for later.
                    if (manifest != null && !manifest.hash().equals(payload.graphHash())) {
                        return;
                    }
                    // Keeps only the newest revision per graph: revision 3 is ignored when
                    // revision 3 or 5 of the same hash is already pending.
                    if (pendingAccess != null && pendingAccess.graphHash().equals(payload.graphHash())
                            && pendingAccess.revision() >= payload.revision()) {
                        return;
                    }
                    pendingAccess = payload;
                    // Applied at once only when a graph is installed (ready, with nothing waiting
                    // in decoded); otherwise install applies it later.
                    if (manifest != null && ready && decoded == null) {
                        applyAccess(ClientNavigationService.portalCount());
                    }
                }));
        // Clears state, then stops completions so late worker results are closed on arrival, and
        // only then closes the cache and the worker.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            clear();
            completions.stop();
            cache.close();
            worker.terminate();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            drainCompletions();
            // Retries an install that was put off because the client level was in another
            // dimension.
            if (decoded != null && manifest != null) {
                install(manifest, decoded);
            }
            // Re-requests only while a manifest is waiting with nothing installed or decoding, the
            // retry tick has come, fewer than 3 requests have been sent, and the manifest still
            // belongs to this context and connection.
            if (manifest == null || ready || decoding || ticks < retryAt || retries >= 3
                    || !current(manifest)) {
                return;
            }
            request();
        });
    }

    private static void receive(NavigationManifestPayload next) {
        if (!attached(next.matchId(), next.contextSequence())) {
            return;
        }
        SpatialContextView context = ClientSpatialState.context();
        // The manifest must describe the dimension and artifact revision the client context
        // currently holds.
        if (!context.dimension().equals(next.dimension())
                || context.artifactRevision() != next.revision()) {
            return;
        }
        if (next.equals(manifest)) {
            return;
        }
        // clear() drops pendingAccess, so it is saved first and restored only when it was sent for
        // this hash and context sequence.
        NavigationAccessPayload access = pendingAccess;
        clear();
        manifest = next;
        retries = 0;
        retryAt = ticks + 400;
        if (access != null && access.graphHash().equals(next.hash())
                && access.contextSequence() == next.contextSequence()) {
            pendingAccess = access;
        }
        connectionEpoch = ClientSpatialState.connectionEpoch();
        SpatialWorkOwner owner = SpatialWorkOwner.capture(Minecraft.getInstance());
        // Without an owner no load starts; decoding stays false, so the tick handler sends a
        // request after the 400-tick delay.
        if (owner == null) {
            return;
        }
        decoding = true;
        // Tries the disk cache first; a null assembler marks the completion as a cache read, and a
        // null result without failure then triggers request() in drainCompletions.
        submit(next, owner, () -> cache.load(next.hash()), null);
    }

    private static void request() {
        // Any unfinished assembly is closed and replaced by a fresh one for this manifest.
        if (transfer != null) {
            transfer.close();
        }
        transfer = null;
        retries++;
        retryAt = ticks + 400;
        try {
            transfer = new NavigationFragmentAssembler(
                    manifest.length(), manifest.fragments(), NavigationAdmission.CLIENT, cache::evictOptional);
            ClientPlayNetworking.send(new NavigationGraphRequestPayload(
                    manifest.matchId(), manifest.contextSequence(), manifest.hash()));
        } catch (NavigationCapacityException pressure) {
            // Capacity pressure retries after 40 ticks instead of 400; other failures are reported
            // and wait for the normal retry.
            retryAt = ticks + 40;
        } catch (IOException | IllegalArgumentException failure) {
            ClientDiagnostics.error(DiagnosticFailurePoint.NAVIGATION_ARTIFACT, failure);
        }
    }

    private static void submit(NavigationManifestPayload current, SpatialWorkOwner owner,
                               Callable<LoadedNavigationArtifact> operation,
                               NavigationFragmentAssembler assembler) {
        // The generation is read before the job is queued, so a clear() during the job makes its
        // completion stale and publish closes the artifact.
        long requestGeneration = completions.generation();
        WorldIoExecutor.CancellableSubmission<LoadedNavigationArtifact> work = worker.submitCancellable(
                () -> PerformanceTimer.measure(
                        PerformanceStage.NAVIGATION_ARTIFACT_READ, operation),
                () -> {
                },
                artifact -> {
                    if (artifact != null) {
                        artifact.close();
                    }
                });
        // The assembler is closed only after the worker has finished, and the completion is
        // published after that.
        work.workerFinished().whenComplete((ignored, failure) -> {
            if (assembler != null) {
                assembler.close();
            }
            work.completion().whenComplete((artifact, throwable) -> completions.publish(
                    new DecodeCompletion(requestGeneration, owner, current, artifact,
                            throwable, assembler == null)));
        });
    }

    private static void drainCompletions() {
        while (true) {
            DecodeCompletion completion = completions.poll();
            if (completion == null) {
                return;
            }
            LoadedNavigationArtifact artifact = completion.artifact();
            // Any drained result ends the in-flight job, even one that is then discarded.
            decoding = false;
            // Results for a changed owner, context or connection are closed instead of installed.
            if (!completion.owner().current() || !current(completion.manifest())) {
                completion.discard();
                continue;
            }
            Throwable failure = completion.failure();
            // An artifact is installed; capacity pressure retries in 40 ticks; a cache miss
            // requests from the server; any other failure is logged and reported and waits for the
            // tick retry.
            if (artifact != null) {
                install(completion.manifest(), artifact);
            } else if (failure instanceof NavigationCapacityException) {
                retryAt = ticks + 40;
            } else if (failure == null && completion.cacheRead()) {
                request();
            } else if (failure != null) {
                Veiled.LOGGER.warn("Navigation artifact rejected", failure);
                ClientDiagnostics.error(DiagnosticFailurePoint.NAVIGATION_ARTIFACT, failure);
            }
        }
    }

    private static void fragment(NavigationGraphFragmentPayload payload) {
        // A fragment counts only while an assembly is open and nothing is installed, and only when
        // its context sequence, match id and hash match the current manifest.
        if (manifest == null || transfer == null || ready || !current(manifest)
                || manifest.contextSequence() != payload.contextSequence()
                || !manifest.matchId().equals(payload.matchId())
                || !manifest.hash().equals(payload.hash())) {
            return;
        }
        SpatialWorkOwner owner = SpatialWorkOwner.capture(Minecraft.getInstance());
        if (owner == null) {
            return;
        }
        try {
            // Each fragment postpones the tick retry by 400 ticks, so a transfer still in progress
            // is not requested again.
            retryAt = ticks + 400;
            if (!transfer.accept(payload.index(), payload.bytes())) {
                return;
            }
            // Once accept reports the assembly complete, it is detached from transfer so no later
            // fragment reaches it, and the worker stores and decodes it; submit closes it
            // afterwards.
            NavigationFragmentAssembler completed = transfer;
            transfer = null;
            decoding = true;
            NavigationManifestPayload current = manifest;
            submit(current, owner,
                    () -> cache.store(current.hash(), completed.finish()),
                    completed);
        } catch (IllegalArgumentException failure) {
            // A rejected fragment abandons the transfer; the tick handler requests again once
            // retryAt passes.
            transfer.close();
            transfer = null;
            ClientDiagnostics.error(DiagnosticFailurePoint.NAVIGATION_ARTIFACT, failure);
        }
    }

    private static void install(NavigationManifestPayload current,
                                LoadedNavigationArtifact graph) {
        // An artifact from another context, or with a revision different from the manifest's, is
        // closed; the graph stays not ready and is requested again after 400 ticks.
        if (!current(current) || graph.graph().revision() != current.revision()) {
            if (decoded == graph) {
                decoded = null;
            }
            graph.close();
            ready = false;
            retryAt = ticks + 400;
            return;
        }
        ready = true;
        ClientLevel level = Minecraft.getInstance().level;
        // The graph is marked ready but kept in decoded while the client level is missing or in
        // another dimension; the tick handler retries the install.
        if (level == null || !level.dimension().identifier().toString().equals(current.dimension())) {
            decoded = graph;
            return;
        }
        decoded = null;
        // The portal count of this graph bounds the blocked portal ids checked in applyAccess.
        int portals = graph.graph().portals().size();
        ClientNavigationService.install(
                current.matchId(), current.contextSequence(), current.dimension(), graph);
        applyAccess(portals);
    }

    private static void applyAccess(int portalCount) {
        if (pendingAccess == null || manifest == null
                || !pendingAccess.graphHash().equals(manifest.hash())) {
            return;
        }
        // Blocked ids must be below portalCount: with 5 portals, id 5 fails, and navigation is
        // then turned off with an empty blocked set.
        if (pendingAccess.blockedPortals().stream().anyMatch(id -> id >= portalCount)) {
            Veiled.LOGGER.error("Navigation access references a portal outside its graph");
            ClientNavigationService.access(
                    new NavigationAccessSnapshot(pendingAccess.revision(), false, Set.of()));
            return;
        }
        ClientNavigationService.access(new NavigationAccessSnapshot(
                pendingAccess.revision(), pendingAccess.permitted(), pendingAccess.blockedPortals()));
    }

    private static boolean attached(UUID id, long sequence) {
        return ClientSpatialState.matches(new SpatialContextId(id), sequence);
    }

    /**
     * A manifest is current when its match id and sequence match the client context and the
     * connection epoch has not changed since it arrived.
     */
    private static boolean current(NavigationManifestPayload value) {
        return attached(value.matchId(), value.contextSequence())
                && connectionEpoch == ClientSpatialState.connectionEpoch();
    }

    public static void clear() {
        // Invalidating first makes every in-flight worker result stale, so publish closes it
        // instead of queuing it.
        completions.invalidate();
        if (transfer != null) {
            transfer.close();
        }
        if (decoded != null) {
            decoded.close();
        }
        manifest = null;
        transfer = null;
        ready = false;
        decoding = false;
        decoded = null;
        pendingAccess = null;
        ClientNavigationService.clear();
    }

    /**
     * One worker result tagged with the generation it was started in; discard closes the artifact
     * when it will not be installed.
     */
    record DecodeCompletion(
            long generation, SpatialWorkOwner owner, NavigationManifestPayload manifest,
            LoadedNavigationArtifact artifact, Throwable failure, boolean cacheRead) {

        void discard() {
            if (artifact != null) {
                artifact.close();
            }
        }
    }

    /**
     * Synchronized hand-off from future callbacks to the client tick: publish queues results, poll
     * drains them, and the generation counter and stopped flag let invalidate and stop turn away
     * old results.
     */
    static final class DecodeCompletions {

        private final ArrayDeque<DecodeCompletion> ready = new ArrayDeque<>();
        private long generation;
        private boolean stopped;

        synchronized long generation() {
            return generation;
        }

        synchronized DecodeCompletion poll() {
            return ready.pollFirst();
        }

        synchronized void publish(DecodeCompletion completion) {
            // Stale results, and any result after stop, are closed here so their artifacts are
            // released.
            if (stopped || completion.generation() != generation) {
                completion.discard();
                return;
            }
            ready.add(completion);
        }

        synchronized void invalidate() {
            generation++;
            ready.forEach(DecodeCompletion::discard);
            ready.clear();
        }

        synchronized void stop() {
            stopped = true;
            invalidate();
        }
    }
}
