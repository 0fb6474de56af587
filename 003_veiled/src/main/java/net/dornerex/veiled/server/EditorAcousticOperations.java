/*
 * Runs editor-side acoustic actions for a player. These clear cached acoustics after a world
 * change, compile the current draft into an acoustic topology, and turn that topology into
 * diagnostics, a rendered room preview or fitted vertical bounds. Every topology-based action goes
 * through one private compile step. That step checks editor access and the session, keys the
 * compile by runtime id plus draft and world revisions, and rejects the result if any of these
 * changed before compiling finished. Access rules, the active match, player names and portal rules
 * are supplied by the caller as functions.
 */
package net.dornerex.veiled.server;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationKey;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticEditorTools;
import net.dornerex.veiled.infrastructure.world.api.EditorInspectionWorlds;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.diagnostic.AcousticDiagnostics;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class EditorAcousticOperations {

    private final EditorRuntimeRegistry editorRuntimes;
    private final MapAdministrationService mapAdmin;
    private final EditorInspectionWorlds worldHost;
    /**
     * Decides whether a player may act in the editor world; it is tested before each compile and
     * again after it finishes.
     */
    private final Predicate<ServerPlayer> canModifyEditorWorld;
    private final Supplier<ActiveMatch> activeMatch;
    private final Function<UUID, String> playerName;
    /**
     * Only passed through to distance diagnostics.
     */
    private final BiPredicate<ServerPlayer, BlockPos> mayUsePortal;

    EditorAcousticOperations(
            EditorRuntimeRegistry editorRuntimes,
            MapAdministrationService mapAdmin,
            EditorInspectionWorlds worldHost,
            Predicate<ServerPlayer> canModifyEditorWorld,
            Supplier<ActiveMatch> activeMatch,
            Function<UUID, String> playerName,
            BiPredicate<ServerPlayer, BlockPos> mayUsePortal
    ) {
        this.editorRuntimes = editorRuntimes;
        this.mapAdmin = mapAdmin;
        this.worldHost = worldHost;
        this.canModifyEditorWorld = canModifyEditorWorld;
        this.activeMatch = activeMatch;
        this.playerName = playerName;
        this.mayUsePortal = mayUsePortal;
    }

    /**
     * Requires editor-world access, a current runtime and an editable workspace before changing
     * anything. The world revision is bumped before the cache is invalidated, so any compile
     * already in flight fails the staleness check in compileCurrentEditorAcoustics.
     */
    public void invalidateEditorAcoustics(ServerPlayer player) {
        if (!canModifyEditorWorld.test(player)) {
            throw VeiledOperationException.translated("error.veiled.map.editor_world_required");
        }
        RuntimeMap runtime = editorRuntimes.requireCurrent(player);
        mapAdmin.workspaceFor(player.getUUID()).requireEditable();
        editorRuntimes.markWorldChanged(player.getUUID());
        worldHost.invalidateEditorAcoustics(runtime.runtimeId());
    }

    /**
     * The definition is fetched inside the callback, after the compile step's staleness check has
     * passed.
     */
    public CompletableFuture<List<String>> inspectEditorAcoustics(ServerPlayer player) {
        return compileCurrentEditorAcoustics(player).thenApply(topology ->
                AcousticDiagnostics.inspectEditor(
                        mapAdmin.status(player.getUUID()).definition(),
                        topology,
                        player.blockPosition()
                ));
    }

    public CompletableFuture<Void> showEditorRoom(ServerPlayer player) {
        // Captured before compiling, so the room shown is where the player stood when asking, not
        // where they are when the compile completes.
        BlockPos selectedPosition = player.blockPosition().immutable();
        return compileCurrentEditorAcoustics(player).thenAccept(topology -> {
            int rendered = AcousticEditorTools.showRoom(player, topology, selectedPosition);
            player.sendSystemMessage(Component.translatable(
                    "command.veiled.map.acoustic.room_rendered", rendered
            ));
        });
    }

    /**
     * Fits the bounds to the compiled topology and only returns them; nothing here writes them to
     * the map.
     */
    public CompletableFuture<VerticalPlayBounds> fitEditorVerticalBounds(ServerPlayer player) {
        return compileCurrentEditorAcoustics(player).thenApply(topology ->
                AcousticEditorTools.fitVerticalBounds(mapAdmin.status(player.getUUID()).definition(), topology)
        );
    }

    /**
     * Access and session failures are thrown straight to the caller. Staleness or lost access
     * found after compiling completes the returned future exceptionally instead.
     */
    private CompletableFuture<AcousticTopology> compileCurrentEditorAcoustics(ServerPlayer player) {
        if (!canModifyEditorWorld.test(player)) {
            throw VeiledOperationException.translated("error.veiled.map.editor_world_required");
        }
        RuntimeMap runtime = editorRuntimes.requireCurrent(player);
        MapEditorStatus status = mapAdmin.status(player.getUUID());
        if (status == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_active_editor_session");
        }
        // Snapshot of the revisions that the compile is based on; both are compared with the
        // current values once it finishes.
        long draftRevision = status.draftRevision();
        long worldRevision = editorRuntimes.worldRevision(player.getUUID());
        MapDefinition definition = status.definition();
        AcousticCompilationKey key = AcousticCompilationKey.editor(
                runtime.runtimeId(), draftRevision, worldRevision
        );
        return worldHost.compileEditorAcoustics(runtime, definition, key).thenApply(topology -> {
            MapEditorStatus current = mapAdmin.status(player.getUUID());
            // The result is stale if the session ended or was replaced, the runtime changed, or
            // either revision moved during compilation. The runtime is compared by reference, so a
            // new runtime object counts as a change.
            if (current == null || !current.sessionId().equals(status.sessionId())
                    || editorRuntimes.get(player.getUUID()) != runtime
                    || current.draftRevision() != draftRevision
                    || editorRuntimes.worldRevision(player.getUUID()) != worldRevision) {
                throw VeiledOperationException.translated("error.veiled.map.stale_while_inspecting");
            }
            // Checked again because the player may have lost editor access while the compile ran.
            if (!canModifyEditorWorld.test(player)) {
                throw VeiledOperationException.translated("error.veiled.map.editor_world_required");
            }
            return topology;
        });
    }

    /**
     * Reads the active match at call time and passes it on with the name lookup and the portal
     * rule.
     */
    public List<String> acousticDistanceDiagnostics(ServerPlayer speaker, ServerPlayer listener) {
        return AcousticDiagnostics.distance(activeMatch.get(), playerName, mayUsePortal, speaker, listener);
    }

    public List<String> voiceRoutingDiagnostics() {
        return AcousticDiagnostics.voiceRouting();
    }
}
