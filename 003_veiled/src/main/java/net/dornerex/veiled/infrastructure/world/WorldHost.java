/*
 * Joins the lobby, editor, publication, match, preview, diagnostics, recovery and map world
 * contracts into one interface, and adds synchronous create, prepare and publish variants,
 * template pruning and shutdown hooks. Lobby placement runs through a chain of defaults:
 * recoveryLocation returns waitingAnchor, and waitingAnchor returns lobby. An implementation that
 * supplies only lobby() therefore gets all three, and enterLobby teleports players to that spot.
 * The shutdown hooks do nothing by default and report a settled drain.
 */
package net.dornerex.veiled.infrastructure.world;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationKey;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.world.api.EditorInspectionWorlds;
import net.dornerex.veiled.infrastructure.world.api.EditorWorlds;
import net.dornerex.veiled.infrastructure.world.api.LobbyWorlds;
import net.dornerex.veiled.infrastructure.world.api.MapWorlds;
import net.dornerex.veiled.infrastructure.world.api.MatchWorlds;
import net.dornerex.veiled.infrastructure.world.api.PreviewWorlds;
import net.dornerex.veiled.infrastructure.world.api.PublicationWorlds;
import net.dornerex.veiled.infrastructure.world.api.RecoveryWorlds;
import net.dornerex.veiled.infrastructure.world.api.WorldDiagnostics;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedMatchRuntime;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.connection.PlayerSafetyPolicy;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.runtime.InventoryPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Several parents declare the same abstract methods, such as submitArtifact, release,
 * artifactPins, preparationTimeouts and recoveryLocation; Java merges each into one method that an
 * implementation writes once.
 */
public interface WorldHost extends LobbyWorlds, EditorInspectionWorlds, PublicationWorlds, MatchWorlds,
        PreviewWorlds, WorldDiagnostics, RecoveryWorlds, EditorWorlds, MapWorlds {
    /**
     * Overriding this one method moves both the recovery location and the spot where enterLobby
     * places players, because both come through here.
     */
    default WorldLocation waitingAnchor() {
        return lobby();
    }

    default void tick() {
    }

    default void shutdown() {
    }

    /**
     * 30_000 milliseconds is 30 seconds.
     */
    default long shutdownBudgetMillis() { return 30_000L; }

    default void beginShutdown() { }

    /**
     * The default ignores the deadline and reports an already settled drain labelled "world host".
     */
    default DrainOutcome finishShutdown(ShutdownDeadline deadline) {
        return DrainOutcome.settled("world host");
    }

    void invalidateEditorGeometry();

    CompletableFuture<AcousticTopology> inspectEditorAcoustics(
            RuntimeMap runtime,
            MapDefinition definition,
            AcousticCompilationKey key
    );

    WorldLocation lobby();

    @Override
    default WorldLocation recoveryLocation() {
        return waitingAnchor();
    }

    @Override
    default void leaveScene(ServerPlayer player) {}

    @Override
    default void enterLobby(ServerPlayer player) {
        PlayerSafetyPolicy.enforce(player);
        InventoryPolicy.clear(player);
        player.setGameMode(GameType.ADVENTURE);
        WorldLocation destination = recoveryLocation();
        MinecraftPlayerAdapter.teleport(
                player,
                destination.level(),
                destination.position()
        );
    }

    @Override
    WorldState templateState(MapDefinition definition);

    /**
     * Returns the RuntimeMap directly, unlike the future-returning createMatchWorldAsync variants
     * in MatchWorlds.
     */
    RuntimeMap createMatchWorld(MapDefinition definition, MatchId matchId);

    RuntimeMap createEditorWorld(MapDefinition definition, UUID owner);

    RuntimeMap createPreviewWorld(MapDefinition definition, UUID owner);

    RuntimeMap createNewEditorWorld(String name, UUID owner, double zoom);

    RuntimeMap createNewEditorWorldFrom(String name, UUID owner, double zoom, WorldSource source);

    RuntimeMap createForkEditorWorld(MapDefinition definition, String newId, UUID owner);

    RuntimeMap createMigrationWorld(MapDefinition definition, UUID owner);

    @Override
    CompletableFuture<Void> prepareEditorWorld(RuntimeMap runtime);

    @Override
    PositionRegion finishNewEditorWorld(RuntimeMap runtime);

    /**
     * Overload without the progress consumer that MatchWorlds' prepareMatchWorld takes.
     */
    CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(RuntimeMap runtime);

    @Override
    CompletableFuture<Void> preparePreviewWorld(RuntimeMap runtime);

    void publishEditorWorld(RuntimeMap runtime, MapDefinition definition);

    /**
     * Two-argument form with no PublicationProgress, unlike the three-argument
     * publishEditorWorldAsync in PublicationWorlds.
     */
    CompletableFuture<Void> publishEditorWorldAsync(RuntimeMap runtime, MapDefinition definition);

    void discardPublishedRevision(MapDefinition definition);

    @Override
    void release(RuntimeMap runtime);

    void pruneTemplateHistory(Collection<MapDefinition> liveMaps, int keepRevisions);
}
