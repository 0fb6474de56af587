/*
 * Copies a runtime level's saved dimension into a template store as a numbered revision. The
 * target is either the editing store or the separate match store. The synchronous path saves the
 * runtime and publishes on the server thread. The asynchronous path holds a source snapshot,
 * writes world data and submits the copy to the IO executor with a cancel check. It releases the
 * snapshot back on the server thread whether the copy succeeds or fails. Deleting a revision
 * removes it from both stores.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.publication.PublicationProgress;
import net.minecraft.server.MinecraftServer;

final class TemplateRevisionPublisher {
    private final MinecraftServer server;
    private final RuntimeLevelRegistry runtimes;
    private final WorldTemplateStore templates;
    private final WorldTemplateStore matchTemplates;
    private final WorldIoExecutor io;

    TemplateRevisionPublisher(
        final MinecraftServer server,
        final RuntimeLevelRegistry runtimes,
        final WorldTemplateStore templates,
        final WorldTemplateStore matchTemplates,
        final WorldIoExecutor io
    ) {
        this.server = server;
        this.runtimes = runtimes;
        this.templates = templates;
        this.matchTemplates = matchTemplates;
        this.io = io;
    }

    /**
     * The whole call runs on the server thread. saveWorld throws while an async copy of the same
     * source holds its snapshot, so the two paths cannot overlap.
     */
    void publishTemplateRevision(final String targetId, final long revision, final String sourceId) {
        try {
            RuntimeServerThread.require(this.server);
            final RuntimeLevelRegistry.RuntimeLevel source = this.runtimes.requireRuntime(sourceId);
            this.runtimes.saveWorld(sourceId);
            this.templates.publish(targetId, revision, source.storage().getDimensionPath(source.key()), source.stemSourceId());
        } catch (final Throwable failure) {
            if (failure instanceof final RuntimeException runtimeFailure) {
                throw runtimeFailure;
            }
            if (failure instanceof final Error error) {
                throw error;
            }
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Removes the revision from the editing store first, then from the match store.
     */
    void deleteTemplateRevision(final String templateId, final long revision) {
        this.templates.delete(templateId, revision);
        this.matchTemplates.delete(templateId, revision);
    }

    /**
     * Looks only in the match store.
     */
    boolean hasMatchTemplate(final String id, final long revision) {
        return this.matchTemplates.exists(id, revision);
    }

    /**
     * Match publication reports no progress.
     */
    CompletableFuture<Void> publishMatchTemplateAsync(final String id, final long revision, final String source) {
        return this.publishTemplateRevisionAsync(id, revision, source, this.matchTemplates, PublicationProgress.NONE);
    }

    CompletableFuture<Void> publishTemplateRevisionAsync(final String targetId, final long revision, final String sourceId) {
        return this.publishTemplateRevisionAsync(targetId, revision, sourceId, this.templates, PublicationProgress.NONE);
    }

    CompletableFuture<Void> publishTemplateRevisionAsync(
        final String targetId,
        final long revision,
        final String sourceId,
        final PublicationProgress progress
    ) {
        return this.publishTemplateRevisionAsync(targetId, revision, sourceId, this.templates, progress);
    }

    private CompletableFuture<Void> publishTemplateRevisionAsync(
        final String targetId,
        final long revision,
        final String sourceId,
        final WorldTemplateStore destination,
        final PublicationProgress progress
    ) {
        RuntimeServerThread.require(this.server);
        final RuntimeLevelRegistry.RuntimeLevel source = this.runtimes.requireRuntime(sourceId);
        // The registry's snapshot would accept a second holder, so overlapping async copies of one
        // runtime are rejected here instead.
        if (this.runtimes.hasSourceSnapshot(source.level())) {
            throw new IllegalStateException("Runtime is already being copied: " + sourceId);
        }
        final long flushStart = System.nanoTime();
        progress.entered(EditorSaveProgress.Phase.SAVING_WORLD);
        // Saves the level and forces noSave. From here on, every failure must release the
        // snapshot, which the catch below does.
        this.runtimes.holdSourceSnapshot(source.level());
        try {
            source.storage().saveDataTag(this.server.getWorldData());
            final Path dimension = source.storage().getDimensionPath(source.key());
            final String stemSourceId = source.stemSourceId();
            // The flush time covers the snapshot save and the world data write. For example,
            // 12,500,000 ns logs as 12.5 ms.
            Veiled.LOGGER.info("Template {} world flushing completed in {} ms", targetId, (System.nanoTime() - flushStart) / 1_000_000.0);
            PerformanceRegistry.shared.record(PerformanceStage.TEMPLATE_FLUSH, System.nanoTime() - flushStart);
            progress.entered(EditorSaveProgress.Phase.COPYING_WORLD);
            final WorldIoExecutor.Submission<Void> copy = this.io.submitTimed(PerformanceStage.TEMPLATE_COPY, () -> {
                final long start = System.nanoTime();
                // The cancel predicate passed to publish becomes true once the worker thread is
                // interrupted or ten minutes have passed since the copy started.
                final long timeout = Duration.ofMinutes(10).toNanos();
                destination.publish(
                    targetId,
                    revision,
                    dimension,
                    stemSourceId,
                    () -> Thread.currentThread().isInterrupted() || System.nanoTime() - start > timeout
                );
                Veiled.LOGGER.info("Template {} copying completed in {} ms", targetId, (System.nanoTime() - start) / 1_000_000.0);
                return null;
            });
            // The snapshot is released back on the server thread once the copy has finished
            return copy.workerFinished()
                .thenCompose(ignored -> copy.completion())
                .whenCompleteAsync((ignored, failure) -> this.runtimes.releaseSourceSnapshot(source.level()), this.server)
                .copy();
        } catch (final RuntimeException | Error failure) {
            this.runtimes.releaseSourceSnapshot(source.level());
            throw failure;
        }
    }

    /**
     * Reads only the editing store, never the match store.
     */
    Set<Long> templateRevisions(final String templateId) {
        return this.templates.revisions(templateId);
    }
}
