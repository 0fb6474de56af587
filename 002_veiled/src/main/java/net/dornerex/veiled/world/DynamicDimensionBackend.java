package net.dornerex.veiled.world;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

/**
 * Clones, saves and deletes dynamic worlds and manages template revisions. The default methods
 * give synchronous or unsupported fallbacks.
 */
public interface DynamicDimensionBackend {
  default void shutdown() {}

  default void cancelClone(String runtimeId) {}

  default DynamicWorldDiagnostics diagnostics() {
    // Zero counts and no runtimes; the six-argument constructor sets the recovery state to
    // "UNKNOWN".
    return new DynamicWorldDiagnostics(0, 0, 0, 0, 0, List.of());
  }

  ServerLevel cloneWorld(WorldSource source, String targetDimensionId);

  default CompletableFuture<ServerLevel> cloneWorldAsync(WorldSource source, String targetDimensionId) {
    // The default runs the blocking clone on the caller's thread. A clone exception is thrown
    // directly instead of failing the returned future.
    return CompletableFuture.completedFuture(cloneWorld(source, targetDimensionId));
  }

  void saveWorld(String dimensionId);

  void deleteWorld(String dimensionId);

  /** Removes an incompletely activated clone; by default the world is deleted. */
  default void rollbackClone(String dimensionId) {
    deleteWorld(dimensionId);
  }

  /** Returns true when a published match template exists for the revision. */
  default boolean hasMatchTemplate(String templateId, long revision) {
    return false;
  }

  /** Publishes a match template revision; unsupported by default. */
  default CompletableFuture<Void> publishMatchTemplateAsync(
      String templateId, long revision, String runtimeId) {
    // The returned future fails rather than throwing, so callers see the error through the future.
    return java.util.concurrent.CompletableFuture.failedFuture(
        new UnsupportedOperationException("Match variants are unavailable"));
  }

  void publishTemplateRevision(String templateId, long revision, String runtimeId);

  /** Publishes a revision; by default synchronously, returning a completed future. */
  default CompletableFuture<Void> publishTemplateRevisionAsync(
      String templateId, long revision, String runtimeId) {
    // Exceptions here are thrown to the caller, not wrapped in the future.
    publishTemplateRevision(templateId, revision, runtimeId);
    return CompletableFuture.completedFuture(null);
  }

  void deleteTemplateRevision(String templateId, long revision);

  Set<Long> templateRevisions(String templateId);

  WorldState templateState(String templateId, long revision);

  default WorldState templateState(String templateId, long revision, boolean allowLegacyEditor) {
    // The default ignores allowLegacyEditor.
    return templateState(templateId, revision);
  }
}
