/*
 * Runs one map preview per player: gotoMap checks the request and starts asynchronous
 * preview-world creation, recording a PendingPreview, and finishPendingPreviews, polled
 * repeatedly, either moves the player into the finished world or tears it down. Active previews
 * sit in mapPreviews by player UUID. Cancellation only flags cancelledPreviews, and the next poll
 * resolves it. Runtimes that could not be released wait in deferredPreviewCleanup for the retry
 * methods. Lobby maps also get an artifact pin, a voice lease and a compiled PublicLobbyRuntime,
 * all keyed by runtime id and dropped together by releaseRuntime.
 */
package net.dornerex.veiled.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.infrastructure.world.api.PreviewWorlds;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.persistence.MapDefinitionMigration;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.mixin.persistence.PlayerListDataAccess;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.lobby.LobbyRelease;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PublicLobbyRuntime;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.dornerex.veiled.server.spatial.VoiceContributionLease;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public final class MapPreviewCoordinator {
    private final Inputs inputs;

    /**
     * Snapshot of the sizes of the four tracking collections, in the order pending, active,
     * deferred, cancelled.
     */
    public record PreviewDiagnostics(int pending, int active, int deferred, int cancelled) {
    }

    public PreviewDiagnostics diagnostics() {
        return new PreviewDiagnostics(pendingPreviews.size(), mapPreviews.size(), deferredPreviewCleanup.size(), cancelledPreviews.size());
    }

    /**
     * requireWaiting is run before any other check in gotoMap. When hosted is true, every preview
     * request is refused.
     */
    record Inputs(MinecraftServer server, Runnable requireWaiting, boolean hosted, MapAdministrationService editors,
                  MapEditorWorldController editorWorlds, MapRepository maps, PreviewWorlds worlds,
                  LobbyReleaseStore releases, PlayerSceneTransitionService scenes) {
    }

    /**
     * Player UUID to finished preview. An entry is added only by finishPendingPreviews once the
     * player has been teleported in.
     */
    final Map<UUID, ActivePreview> mapPreviews = new HashMap<>();
    final Map<UUID, PendingPreview> pendingPreviews = new HashMap<>();
    /**
     * Players whose loading preview must not be entered. finishPendingPreviews removes the flag
     * when it handles that player's entry.
     */
    final Set<UUID> cancelledPreviews = new HashSet<>();
    /**
     * Runtime id to runtimes that still need releasing, for example after their owner disconnected
     * or a teardown threw.
     */
    final Map<String, RuntimeMap> deferredPreviewCleanup = new HashMap<>();
    /**
     * The next three maps hold lobby-map resources under the runtime id. releaseRuntime clears
     * them together.
     */
    private final Map<String, PublicLobbyRuntime> compiledPreviews = new HashMap<>();
    private final Map<String, AutoCloseable> previewPins = new HashMap<>();
    private final Map<String, VoiceContributionLease> previewVoices = new HashMap<>();

    private record ActivePreview(ServerPlayer player, RuntimeMap runtime) {
    }

    /**
     * runtime stays null until the preview world exists, so a null runtime after completion means
     * creation failed early and there is nothing to release. ready is assigned by gotoMap before
     * the entry is published.
     */
    private static final class PendingPreview {
        private final ServerPlayer player;
        private RuntimeMap runtime;
        private CompletableFuture<Void> ready;

        PendingPreview(ServerPlayer player) {
            this.player = player;
        }

        RuntimeMap runtime() {
            return runtime;
        }

        CompletableFuture<Void> ready() {
            return ready;
        }
    }

    MapPreviewCoordinator(Inputs inputs) {
        this.inputs = inputs;
    }

    /**
     * Throws rather than returning a status. The checks run in order: waiting state, hosted mode,
     * open editor, unknown map, unusable world template, offline player, already loading.
     */
    public void gotoMap(UUID playerId, String id) {
        inputs.requireWaiting().run();
        if (inputs.hosted()) {
            throw VeiledOperationException.translated("error.veiled.map.private_preview_unavailable");
        }
        if (inputs.editors().hasActiveSession(playerId) || inputs.editorWorlds().hasPendingPreparation(playerId)) {
            throw VeiledOperationException.translated("error.veiled.map.preview_requires_closed_editor");
        }
        MapDefinition map = inputs.maps().get(id);
        ServerPlayer player = inputs.server().getPlayerList().getPlayer(playerId);
        if (map == null) {
            throw new IllegalArgumentException("Unknown map: " + id);
        }
        requireUsableMapWorld(map);
        if (player == null) {
            throw new IllegalArgumentException("Player is offline");
        }
        // The check must come before releaseMapPreview, which throws while a preview is loading.
        // An already active preview is released so that the new one replaces it.
        if (pendingPreviews.containsKey(playerId)) {
            throw new IllegalStateException("A map preview is still loading");
        }
        releaseMapPreview(playerId);
        PendingPreview pending = new PendingPreview(player);
        // Only LOBBY maps take the compiled path. They get a fresh spatial context whose id names
        // the release snapshot ("preview-" plus the context value) and routes voice.
        boolean compiled = map.kind() == MapKind.LOBBY;
        SpatialContextId context = SpatialContextId.create();
        var pin = compiled ? inputs.worlds().artifactPins().pin(map.worldTemplateId(), map.artifactRevision()) : null;
        var voice = compiled ? VoiceRoutingRegistry.forServer(inputs.server()).open(context) : null;
        var release = compiled ? inputs.worlds().submitArtifact(PerformanceStage.ACOUSTIC_ARTIFACT_READ,
                () -> inputs.releases().previewSnapshot("preview-" + context.value(), map))
                : CompletableFuture.<LobbyRelease>completedFuture(null);
        // Every stage after the release snapshot is scheduled on the server executor. The world is
        // created only after the snapshot future completes, and a snapshot failure skips the later
        // stages.
        pending.ready = release.thenComposeAsync(verified -> inputs.worlds().createPreviewWorldAsync(map, playerId), inputs.server())
                .<Void>thenComposeAsync(runtime -> {
                    pending.runtime = runtime;
                    if (compiled) {
                        // Pin and voice are registered under the runtime id only here, once a
                        // runtime exists. From then on releaseRuntime is responsible for closing
                        // them.
                        previewPins.put(runtime.runtimeId(), pin);
                        previewVoices.put(runtime.runtimeId(), voice);
                        return inputs.worlds().prepareCompiledPreview(runtime, release.join(), context, voice.sink())
                                .thenAcceptAsync(prepared -> compiledPreviews.put(runtime.runtimeId(), new PublicLobbyRuntime(prepared, release.join(), SpatialContextKind.PREVIEW)), inputs.server());
                    }
                    // Non-compiled worlds skip preparation when the player already cancelled. A
                    // compiled preview is prepared even if cancelled, and its PublicLobbyRuntime
                    // is still registered for later release.
                    return cancelledPreviews.contains(playerId) ? CompletableFuture.completedFuture(null) : inputs.worlds().preparePreviewWorld(runtime);
                }, inputs.server()).whenCompleteAsync((ignored, failure) -> {
                    // A failure before the runtime existed leaves the pin and voice unregistered,
                    // so they are closed here. A pin close error is attached to the original
                    // failure, which still completes the future exceptionally.
                    if (failure != null && pending.runtime == null && compiled) {
                        voice.close();
                        try { pin.close(); } catch (Exception error) { failure.addSuppressed(error); }
                    }
                }, inputs.server());
        // Published only after ready is set, so finishPendingPreviews never reads a null future.
        pendingPreviews.put(playerId, pending);
    }

    /**
     * Ticks every compiled lobby first, then settles each completed pending preview. Entries still
     * loading are left for the next call.
     */
    void finishPendingPreviews() {
        for (var runtime : List.copyOf(compiledPreviews.values())) {
            runtime.tick();
        }
        for (var entry : List.copyOf(pendingPreviews.entrySet())) {
            UUID playerId = entry.getKey();
            PendingPreview pending = entry.getValue();
            if (!pending.ready().isDone()) {
                continue;
            }
            // The two-argument remove deletes only this exact entry. The cancel flag is consumed
            // whether or not the preview succeeds.
            pendingPreviews.remove(playerId, pending);
            boolean cancelled = cancelledPreviews.remove(playerId);
            try {
                // join rethrows a stage failure as an unchecked exception. The catch below logs it
                // and falls through to teardown.
                pending.ready().join();
                ServerPlayer player = inputs.server().getPlayerList().getPlayer(playerId);
                // Identity rather than UUID equality. If the player reconnected, the lookup
                // returns a new object, so the preview is torn down instead of entered.
                if (!cancelled && player == pending.player) {
                    inputs.scenes().leave(player);
                    MinecraftPlayerAdapter.teleport(player, pending.runtime().level(), pending.runtime().definition().daySpawn());
                    inputs.worlds().releasePreparation(pending.runtime());
                    var compiled = compiledPreviews.get(pending.runtime().runtimeId());
                    // Plain previews run in creative mode. Compiled lobby previews run in
                    // adventure mode and admit the player to the lobby runtime.
                    player.setGameMode(compiled == null ? GameType.CREATIVE : GameType.ADVENTURE);
                    if (compiled != null) {
                        compiled.admit(player);
                    }
                    mapPreviews.put(playerId, new ActivePreview(player, pending.runtime()));
                    continue;
                }
            } catch (RuntimeException failure) {
                Veiled.LOGGER.error("Could not prepare map preview for {}", playerId, failure);
            }
            if (pending.runtime() == null) {
                continue;
            }
            // Players are evacuated before the world is released. If either step throws, the
            // runtime is parked for a later retry instead of being lost.
            try {
                evacuatePreviewRuntime(pending.runtime());
                releaseRuntime(pending.runtime());
            } catch (RuntimeException failure) {
                deferredPreviewCleanup.put(pending.runtime().runtimeId(), pending.runtime());
                Veiled.LOGGER.error("Could not release unfinished preview {}", pending.runtime().runtimeId(), failure);
            }
        }
    }

    /**
     * Legacy world references and templates whose state is not AVAILABLE are rejected with
     * translated errors naming the map and template.
     */
    void requireUsableMapWorld(MapDefinition map) {
        if (MapDefinitionMigration.isLegacyWorldReference(map)) {
            throw VeiledOperationException.translated("error.veiled.map.legacy_world_reference", map.id(), map.worldTemplateId());
        }
        if (inputs.worlds().templateState(map) != WorldState.AVAILABLE) {
            throw VeiledOperationException.translated("error.veiled.map.missing_template", map.id(), map.worldTemplateId() + "@" + map.artifactRevision());
        }
    }

    /**
     * True while any preview is loading, active or awaiting deferred release.
     */
    boolean hasAnyRuntimeOrCleanup() {
        return !pendingPreviews.isEmpty() || !mapPreviews.isEmpty() || !deferredPreviewCleanup.isEmpty();
    }

    boolean hasActivePreview(UUID playerId) {
        return mapPreviews.containsKey(playerId);
    }

    boolean hasPendingPreview(UUID playerId) {
        return pendingPreviews.containsKey(playerId);
    }

    public boolean hasMapPreview(UUID playerId) {
        return mapPreviews.containsKey(playerId) || pendingPreviews.containsKey(playerId);
    }

    /**
     * True only when the stored ServerPlayer is this exact object, so a stale object from an
     * earlier connection does not count.
     */
    boolean owns(ServerPlayer player) {
        ActivePreview active = mapPreviews.get(player.getUUID());
        PendingPreview pending = pendingPreviews.get(player.getUUID());
        return active != null && active.player() == player
                || pending != null && pending.player == player;
    }

    /**
     * Drops the player from every compiled lobby and cancels any loading preview. An active
     * preview is parked for deferred cleanup without teleporting the player out.
     */
    void forget(ServerPlayer player) {
        for (var runtime : compiledPreviews.values()) {
            runtime.forget(player);
        }
        UUID id = player.getUUID();
        PendingPreview pending = pendingPreviews.get(id);
        if (pending != null && pending.player == player) {
            cancelledPreviews.add(id);
        }
        ActivePreview active = mapPreviews.get(id);
        if (active != null && active.player() == player && mapPreviews.remove(id, active)) {
            deferPreviewCleanup(active.runtime());
        }
    }

    /**
     * A loading preview can only be flagged for cancellation. An active one is released
     * immediately, and this does nothing if there is no preview.
     */
    public void exitMapPreview(UUID playerId) {
        if (pendingPreviews.containsKey(playerId)) {
            cancelledPreviews.add(playerId);
        } else {
            releaseMapPreview(playerId);
        }
    }

    /**
     * Returns the player to the lobby and saves them only if they are the same object and still in
     * the preview level. On failure the entry is put back, so a later call can retry.
     */
    void releaseMapPreview(UUID playerId) {
        PendingPreview pending = pendingPreviews.get(playerId);
        if (pending != null) {
            throw new IllegalStateException("Map preview is still loading");
        }
        ActivePreview active = mapPreviews.get(playerId);
        if (active == null) {
            return;
        }
        RuntimeMap preview = active.runtime();
        try {
            ServerPlayer player = inputs.server().getPlayerList().getPlayer(playerId);
            if (player == active.player() && player.level() == preview.level()) {
                inputs.scenes().enterLobby(player);
                persistPlayer(player);
            }
            releaseRuntime(preview);
            mapPreviews.remove(playerId, active);
        } catch (RuntimeException failure) {
            mapPreviews.putIfAbsent(playerId, active);
            throw failure;
        }
    }

    /**
     * Saves the player through the mixin-exposed player data storage, so the lobby position is
     * stored after leaving a preview.
     */
    void persistPlayer(ServerPlayer player) {
        ((PlayerListDataAccess) inputs.server().getPlayerList()).veiled$playerDataStorage().save(player);
    }

    /**
     * Unlike forget, this does not compare player identity: any pending preview for the UUID is
     * cancelled and any active preview is parked.
     */
    void deferDisconnectedPreview(UUID playerId) {
        if (pendingPreviews.containsKey(playerId)) {
            cancelledPreviews.add(playerId);
        }
        ActivePreview preview = mapPreviews.remove(playerId);
        if (preview != null) {
            deferPreviewCleanup(preview.runtime());
        }
    }

    /**
     * Re-deferring the same runtime object does nothing. A different runtime under an already used
     * id throws.
     */
    private void deferPreviewCleanup(RuntimeMap preview) {
        RuntimeMap existing = deferredPreviewCleanup.putIfAbsent(preview.runtimeId(), preview);
        if (existing != null && existing != preview) {
            throw new IllegalStateException("Preview runtime cleanup collision: " + preview.runtimeId());
        }
    }

    /**
     * Releases only runtimes whose level has no players left. With three deferred runtimes, one
     * still occupied, and two successful releases, the result is 2. A failing release is logged
     * and kept.
     */
    int releaseEmptyDeferredPreviews() {
        int released = 0;
        for (RuntimeMap runtime : List.copyOf(deferredPreviewCleanup.values())) {
            if (!runtime.level().players().isEmpty()) {
                continue;
            }
            try {
                releaseRuntime(runtime);
                deferredPreviewCleanup.remove(runtime.runtimeId(), runtime);
                released++;
            } catch (RuntimeException failure) {
                Veiled.LOGGER.error("Could not release deferred preview runtime {}", runtime.runtimeId(), failure);
            }
        }
        return released;
    }

    /**
     * Evacuates players first, tries every runtime, then throws the combined failure. With three
     * runtimes where the second fails, the other two are released and removed, but the exception
     * replaces the return value.
     */
    int retryDeferredPreviews() {
        int released = 0;
        RuntimeException failure = null;
        for (RuntimeMap runtime : List.copyOf(deferredPreviewCleanup.values())) {
            try {
                evacuatePreviewRuntime(runtime);
                releaseRuntime(runtime);
                deferredPreviewCleanup.remove(runtime.runtimeId(), runtime);
                released++;
            } catch (RuntimeException exception) {
                failure = MatchShutdownCoordinator.appendFailure(failure, exception);
            }
        }
        if (failure != null) {
            throw failure;
        }
        return released;
    }

    void evacuatePreviewRuntime(RuntimeMap runtime) {
        for (ServerPlayer player : List.copyOf(runtime.level().players())) {
            inputs.scenes().enterLobby(player);
            persistPlayer(player);
        }
    }

    /**
     * Cancels every loading preview, then blocks the server until each future completes, so
     * finishPendingPreviews can tear them all down. Each active preview is then released, and the
     * first failure is thrown with any later ones suppressed.
     */
    void clearMapPreviews() {
        cancelledPreviews.addAll(pendingPreviews.keySet());
        for (PendingPreview pending : List.copyOf(pendingPreviews.values())) {
            inputs.server().managedBlock(pending.ready()::isDone);
        }
        finishPendingPreviews();
        RuntimeException failure = null;
        for (UUID editor : List.copyOf(mapPreviews.keySet())) {
            try {
                releaseMapPreview(editor);
            } catch (RuntimeException exception) {
                if (failure == null) {
                    failure = exception;
                } else {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Closes the voice, releases the world, then closes the pin. The three map entries are removed
     * only after all of these succeed, so after a failure they stay registered under the runtime
     * id.
     */
    private void releaseRuntime(RuntimeMap runtime) {
        var voice = previewVoices.get(runtime.runtimeId());
        if (voice != null) {
            voice.close();
        }
        inputs.worlds().release(runtime);
        var pin = previewPins.get(runtime.runtimeId());
        if (pin != null) {
            try { pin.close(); } catch (Exception failure) {
                throw new IllegalStateException("Cannot release preview artifacts", failure);
            }
        }
        previewPins.remove(runtime.runtimeId());
        previewVoices.remove(runtime.runtimeId());
        compiledPreviews.remove(runtime.runtimeId());
    }

    /**
     * Routes the request to the compiled lobby whose acoustic context UUID matches. Returns false
     * when no lobby has that context.
     */
    boolean requestNavigation(ServerPlayer player, UUID context, long sequence, String hash) {
        for (var runtime : compiledPreviews.values()) {
            if (runtime.prepared().acoustics().contextId().value().equals(context)) {
                runtime.requestNavigation(player, context, sequence, hash);
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by level identity and returns null when the level belongs to no compiled preview.
     */
    public PublicLobbyRuntime compiledRuntime(Level level) {
        return compiledPreviews.values().stream()
                .filter(runtime -> runtime.prepared().world().level() == level)
                .findFirst()
                .orElse(null);
    }

    boolean requestCartography(ServerPlayer player, UUID context, long sequence, String hash) {
        for (var runtime : compiledPreviews.values()) {
            if (runtime.prepared().acoustics().contextId().value().equals(context)) {
                runtime.requestCartography(player, context, sequence, hash);
                return true;
            }
        }
        return false;
    }
}
