/*
 * Contract for creating, saving and removing runtime copies of worlds keyed by a runtime id, and
 * for publishing template revisions. A minimal backend need implement only the synchronous clone,
 * ownership, save, delete and template methods. In the defaults, async variants run the
 * synchronous call and wrap its result, and rollback deletes the world. Shutdown hooks do nothing
 * and report settled, and match templates are absent.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.publication.PublicationProgress;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.minecraft.server.level.ServerLevel;

public interface DynamicDimensionBackend {
    default void tick() {
    }

    default void shutdown() {
    }

    default void beginShutdown() {
    }

    default DrainOutcome finishShutdown(ShutdownDeadline deadline) {
        return DrainOutcome.settled("dimension backend");
    }

    default void cancelClone(String runtimeId) {
    }

    default DynamicWorldDiagnostics diagnostics() {
        return new DynamicWorldDiagnostics(0, 0, 0, 0, 0, List.of());
    }

    ServerLevel cloneWorld(WorldSource source, String runtimeId);
    /**
     * Runs the clone on the caller's thread, so the future is already complete when it is
     * returned. An exception from cloneWorld is thrown directly rather than carried in the future.
     */
    default CompletableFuture<ServerLevel> cloneWorldAsync(WorldSource source, String runtimeId) {
        return CompletableFuture.completedFuture(cloneWorld(source, runtimeId));
    }
    boolean ownsRuntime(String runtimeId, ServerLevel level);
    void saveWorld(String runtimeId);
    void deleteWorld(String runtimeId);
    default void rollbackClone(String runtimeId) {
        deleteWorld(runtimeId);
    }

    default boolean hasMatchTemplate(String id, long revision) {
        return false;
    }

    default CompletableFuture<Void> publishMatchTemplateAsync(String id, long revision, String sourceId) {
        // Fails through the returned future instead of throwing, so callers must inspect the
        // result.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Match variants are unavailable"));
    }

    void publishTemplateRevision(String id, long revision, String sourceId);

    default CompletableFuture<Void> publishTemplateRevisionAsync(String id, long revision, String sourceId) {
        publishTemplateRevision(id, revision, sourceId);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The progress listener is dropped here, so only an overriding backend can report progress.
     */
    default CompletableFuture<Void> publishTemplateRevisionAsync(String id, long revision, String sourceId,
                                                                 PublicationProgress progress) {
        return publishTemplateRevisionAsync(id, revision, sourceId);
    }

    void deleteTemplateRevision(String id, long revision);

    Set<Long> templateRevisions(String id);

    WorldState templateState(String id, long revision);

    /**
     * The flag is ignored by default.
     */
    default WorldState templateState(String id, long revision, boolean allowLegacyEditor) {
        return templateState(id, revision);
    }
}
