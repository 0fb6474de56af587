package net.dornerex.veiled.world;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.dornerex.veiled.acoustic.AcousticCompilationKey;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.MatchId;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.map.RuntimeMap;

/**
 * Lifecycle boundary between authored map data and physical Minecraft worlds.
 */
public interface WorldHost {
    /** Runs artifact work for a stage; the default runs it inline. */
    default <T> CompletableFuture<T> submitArtifact(
            PerformanceStage stage, Callable<T> operation) {
        // Runs the operation on the calling thread. Checked exceptions become a failed future
        // rather than being thrown. The default ignores the stage.
        try {
            return CompletableFuture.completedFuture(operation.call());
        } catch (Exception failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    /** Advances backend-owned work once per server tick. */
    default void tick() {}

    /** Shuts down backend-owned resources. */
    default void shutdown() {}

    /**
     * Backends that do not override this use the shared default timeouts.
     */
    default PreparationTimeouts preparationTimeouts() {
        return VeiledWorldConfig.DEFAULT_TIMEOUTS;
    }

    /**
     * Backends that do not override this use the default preparation limits.
     */
    default PreparationLimits preparationLimits() {
        return PreparationLimits.DEFAULT;
    }

    /** Whether this backend can restore a valid match acoustic revision without recompiling. */
    default boolean hasCompiledAcoustics(MapDefinition map) {
        return false;
    }

    /**
     * Does nothing by default, so nothing is stored and hasCompiledAcoustics stays false.
     */
    default void publishCompiledAcoustics(
            MapDefinition definition, AcousticTopology topology) {}

    /** Drops published acoustics for one template revision. */
    default void invalidatePublishedAcoustics(String templateId, long revision) {}

    /** Invalidates acoustics owned by one editor runtime. */
    default void invalidateEditorAcoustics(String runtimeId) {}

    /** Invalidates cached editor geometry. */
    default void invalidateEditorGeometry() {}

    /** Observes the current compile progress for one exact editor request. */
    default Optional<MatchPreparationProgress> editorAcousticProgress(
            AcousticCompilationKey key) {
        return Optional.empty();
    }

    /** Compiles acoustics for one editor request; defaults to inspection. */
    default CompletableFuture<AcousticTopology> compileEditorAcoustics(
            RuntimeMap runtime, MapDefinition definition, AcousticCompilationKey key) {
        // A backend that overrides neither this nor inspectEditorAcoustics gets a future failed
        // with UnsupportedOperationException.
        return inspectEditorAcoustics(runtime, definition, key);
    }

    /** Abandons a prepared match runtime whose owner no longer needs it. */
    default void cancelPreparation(RuntimeMap runtime) {
        // Releases only the preparation, which is a no-op unless releasePreparation is overridden.
        releasePreparation(runtime);
    }

    /** Cancels pending world creation for a match. */
    default void cancelMatchWorldCreation(MatchId matchId) {}

    /** Computes an acoustic topology for an editor runtime; unsupported by default. */
    default CompletableFuture<AcousticTopology> inspectEditorAcoustics(
            RuntimeMap runtime, MapDefinition definition, AcousticCompilationKey key) {
        return CompletableFuture.failedFuture(
                new UnsupportedOperationException("Acoustic inspection is unavailable"));
    }

    /** Reports lease and backend counts; zeros by default. */
    default WorldHostDiagnostics diagnostics() {
        // Uses the six-argument constructor, so the acoustic job and cache counts are also zero.
        return new WorldHostDiagnostics(0, 0, 0, 0, 0,
                new DynamicWorldDiagnostics(0, 0, 0, 0, 0, List.of()));
    }

    /** The world supplied by the hosting Minecraft integration. */
    WorldLocation lobby();

    /** The template state for a map. */
    WorldState templateState(MapDefinition map);

    /** Purpose-aware template lookup. */
    default WorldState templateState(MapDefinition map, WorldPurpose purpose) {
        // The default ignores the purpose, so every purpose sees the same template state.
        return templateState(map);
    }

    /** Creates a runtime from the current saved map definition. */
    RuntimeMap createMatchWorld(MapDefinition map, MatchId id);

    RuntimeMap createEditorWorld(MapDefinition map, UUID editor);

    RuntimeMap createPreviewWorld(MapDefinition map, UUID viewer);

    /** Creates a new editor world from a given source. */
    RuntimeMap createNewEditorWorldFrom(
            String id, UUID owner, double initialRadius, WorldSource source);

    RuntimeMap createNewEditorWorld(String id, UUID owner, double initialRadius);

    RuntimeMap createForkEditorWorld(MapDefinition source, String id, UUID owner);

    RuntimeMap createMigrationWorld(MapDefinition source, UUID owner);

    /**
     * The async defaults run the synchronous factory on the caller's thread. An exception it
     * throws escapes this call instead of failing the returned future.
     */
    default CompletableFuture<RuntimeMap> createMatchWorldAsync(
            MapDefinition map, MatchId id) {
        return CompletableFuture.completedFuture(createMatchWorld(map, id));
    }

    default CompletableFuture<RuntimeMap> createEditorWorldAsync(
            MapDefinition map, UUID editor) {
        return CompletableFuture.completedFuture(createEditorWorld(map, editor));
    }

    default CompletableFuture<RuntimeMap> createPreviewWorldAsync(
            MapDefinition map, UUID viewer) {
        return CompletableFuture.completedFuture(createPreviewWorld(map, viewer));
    }

    default CompletableFuture<RuntimeMap> createNewEditorWorldAsync(
            String id, UUID owner, double radius, WorldSource source) {
        return CompletableFuture.completedFuture(
                createNewEditorWorldFrom(id, owner, radius, source));
    }

    default CompletableFuture<RuntimeMap> createNewEditorWorldAsync(
            String id, UUID owner, double radius) {
        return CompletableFuture.completedFuture(
                createNewEditorWorld(id, owner, radius));
    }

    default CompletableFuture<RuntimeMap> createForkEditorWorldAsync(
            MapDefinition source, String newId, UUID owner) {
        return CompletableFuture.completedFuture(
                createForkEditorWorld(source, newId, owner));
    }

    default CompletableFuture<RuntimeMap> createMigrationWorldAsync(
            MapDefinition source, UUID administrator) {
        return CompletableFuture.completedFuture(
                createMigrationWorld(source, administrator));
    }

    CompletableFuture<Void> prepareEditorWorld(RuntimeMap world);

    /** Prepares a blank editor world around its origin and returns the resulting region. */
    PositionRegion finishNewEditorWorld(RuntimeMap world);

    /** Prepares the match area of a runtime. */
    CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(RuntimeMap world);

    /** Prepares a match and reports progress; the default reports nothing. */
    default CompletableFuture<PreparedMatchRuntime> prepareMatchWorld(
            RuntimeMap world, Consumer<MatchPreparationProgress> progress) {
        // The progress consumer is never called by this default.
        return prepareMatchWorld(world);
    }

    CompletableFuture<Void> preparePreviewWorld(RuntimeMap world);

    /** Publishes an editor runtime as the given map definition. */
    void publishEditorWorld(RuntimeMap world, MapDefinition definition);

    /** Asynchronous publish; the default publishes synchronously. */
    default CompletableFuture<Void> publishEditorWorldAsync(
            RuntimeMap world, MapDefinition definition) {
        // A publish failure is thrown from this call, not reported through the future.
        publishEditorWorld(world, definition);
        return CompletableFuture.completedFuture(null);
    }

    /** Publishes a match snapshot to the template backend. */
    default CompletableFuture<Void> publishMatchTemplateAsync(
            MapDefinition definition, AcousticTopology topology) {
        // Completes successfully without publishing anything.
        return CompletableFuture.completedFuture(null);
    }

    /** Removes resources of a superseded published revision. */
    void discardPublishedRevision(MapDefinition definition);

    /** Releases a runtime and its world. */
    void release(RuntimeMap world);

    /** Aborts an incomplete preparation without discarding normal operational worlds. */
    default void releasePreparation(RuntimeMap world) {}

    /** Hands a prepared runtime over to normal operation; the default releases its preparation. */
    default void activatePreparedRuntime(RuntimeMap world) {
        // Only preparation resources are dropped; the runtime itself is not released here.
        releasePreparation(world);
    }

    void pruneTemplateHistory(Collection<MapDefinition> retainedDefinitions, int limitPerMap);
}
