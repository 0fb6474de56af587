/*
 * Performs a map save as a series of stages recorded in a MapSaveTransaction, so that an
 * interrupted save can be found and resolved later. A save first writes the transaction in the
 * PREPARED stage. It then publishes the editor world, and for published saves also the match
 * template and compiled acoustics. Navigation artifacts follow when present, then the caller's
 * metadata commit runs, and finally the transaction is deleted. The async path chains these steps
 * on the server executor. It rewrites the stored stage and calls the fault injector after each
 * step. On failure it runs the recover callback and reports whether the metadata had already been
 * committed. commitPublished waits on that chain, while commitDraft runs the draft steps directly
 * on the calling thread.
 */
package net.dornerex.veiled.map;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.acoustic.AcousticArtifactStore;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.server.VeiledOperationException;
import net.dornerex.veiled.world.WorldHost;

public final class MapRevisionCommitter {
    private final WorldHost worlds;
    private final MapSaveTransactionStore transactions;
    private final AcousticArtifactStore acoustics;
    private final Executor server;
    private final Consumer<String> recover;
    private final Predicate<MapDefinition> isCommitted;
    private final PublicationFaultInjector faults;

    public MapRevisionCommitter(
        WorldHost worlds,
        AcousticArtifactStore acoustics,
        MapSaveTransactionStore transactions) {
        // Runnable::run runs every chained stage on whichever thread completes the previous one,
        // and the recover callback does nothing.
        this(worlds, acoustics, transactions, Runnable::run, ignored -> {});
    }

    public MapRevisionCommitter(
        WorldHost worlds,
        AcousticArtifactStore acoustics,
        MapSaveTransactionStore transactions,
        Executor server,
        Consumer<String> recover) {
        // With isCommitted always false, a failed save always surfaces as a CompletionException
        // rather than the committed-cleanup error.
        this(worlds, acoustics, transactions, server, recover, ignored -> false);
    }

    public MapRevisionCommitter(
        WorldHost worlds,
        AcousticArtifactStore acoustics,
        MapSaveTransactionStore transactions,
        Executor server,
        Consumer<String> recover,
        Predicate<MapDefinition> isCommitted) {
        // Uses PublicationFaultInjector.NONE, so no faults are injected at the checkpoints.
        this(worlds, acoustics, transactions, server, recover, isCommitted, PublicationFaultInjector.NONE);
    }

    public MapRevisionCommitter(
        WorldHost worlds,
        AcousticArtifactStore acoustics,
        MapSaveTransactionStore transactions,
        Executor server,
        Consumer<String> recover,
        Predicate<MapDefinition> isCommitted,
        PublicationFaultInjector faults) {
        this.worlds = worlds;
        this.acoustics = Objects.requireNonNull(acoustics);
        this.transactions = transactions;
        this.server = server;
        this.recover = recover;
        this.isCommitted = isCommitted;
        this.faults = Objects.requireNonNull(faults);
    }

    public CompletableFuture<Void> commitPublishedAsync(
        RuntimeMap runtime,
        MapDefinition definition,
        AcousticTopology topology,
        Runnable mapCommit) {
        return commitAsync(
            MapSaveTransaction.SaveKind.PUBLISHED,
            runtime,
            definition,
            Objects.requireNonNull(topology),
            mapCommit);
    }

    public CompletableFuture<Void> commitPublishedAsync(
        RuntimeMap runtime,
        MapDefinition definition,
        PublishedMapArtifacts artifacts,
        Runnable mapCommit) {
        // Navigation is folded into the acoustic topology, because the later stages read it from
        // topology.navigation().
        return commitPublishedAsync(
            runtime,
            definition,
            artifacts.acoustics().withNavigation(artifacts.navigation()),
            mapCommit);
    }

    public CompletableFuture<Void> commitDraftAsync(
        RuntimeMap runtime,
        MapDefinition definition,
        Runnable mapCommit) {
        // A draft passes a null topology, so it gets no match template, acoustics or navigation
        // stages and no navigation requirement.
        return commitAsync(
            MapSaveTransaction.SaveKind.DRAFT,
            runtime,
            definition,
            null,
            mapCommit);
    }

    private CompletableFuture<Void> commitAsync(
        MapSaveTransaction.SaveKind kind,
        RuntimeMap runtime,
        MapDefinition definition,
        AcousticTopology topology,
        Runnable mapCommit) {
        // Start of the whole publication; the elapsed time is reported to PerformanceRegistry once
        // the metadata commit finishes.
        long publicationStarted = System.nanoTime();
        // Give a leftover transaction for this map a chance to be recovered before refusing the save.
        if (transactions.loadAll().stream().anyMatch(value -> value.mapId().equals(definition.id())))
            recover.accept(definition.id());
        // If a transaction for this map still exists after recovery, the call throws directly
        // instead of returning a failed future.
        if (transactions.loadAll().stream().anyMatch(value -> value.mapId().equals(definition.id())))
            throw new IllegalStateException("Map has an unresolved save transaction: " + definition.id());
        // The first and third requirement flags are true only for published saves, and the second
        // only when the topology carries navigation; recovery later checks committed revisions
        // against these flags.
        MapSaveTransaction tx = new MapSaveTransaction(
            definition.id(),
            definition.worldTemplateId(),
            definition.revision(),
            definition,
            kind,
            MapSaveTransaction.Stage.PREPARED,
            topology != null && topology.navigation() != null,
            new PublicationRequirements(
                kind == MapSaveTransaction.SaveKind.PUBLISHED,
                topology != null && topology.navigation() != null,
                kind == MapSaveTransaction.SaveKind.PUBLISHED));
        // The transaction is stored before any artifact is written, so a crash from here on leaves
        // a record that recovery can roll back or confirm.
        transactions.write(tx);
        faults.after(PublicationCheckpoint.TRANSACTION_PREPARED);
        CompletableFuture<Void> published;
        try {
            // A synchronous throw is turned into a failed future so that the failure handler at
            // the end of the chain still runs recovery.
            published = worlds.publishEditorWorldAsync(runtime, definition);
        } catch (RuntimeException failure) {
            published = CompletableFuture.failedFuture(failure);
        }
        return published
            .thenComposeAsync(ignored -> {
                transactions.write(tx.withStage(MapSaveTransaction.Stage.TEMPLATE_PUBLISHED));
                faults.after(PublicationCheckpoint.TEMPLATE_PUBLISHED);
                // Drafts stop here, skipping the match template and acoustics.
                if (kind != MapSaveTransaction.SaveKind.PUBLISHED) return CompletableFuture.completedFuture(null);
                // The match template is published first, and then the acoustics are written
                // through submitArtifact, so the acoustics file exists only when the template
                // publish succeeded.
                CompletableFuture<Void> matchTemplate = worlds.publishMatchTemplateAsync(definition, topology);
                return matchTemplate.thenComposeAsync(
                    nothing -> worlds.submitArtifact(
                        PerformanceStage.ACOUSTIC_ARTIFACT_WRITE,
                        () -> {
                            acoustics.save(
                                definition.worldTemplateId(),
                                definition.revision(),
                                topology.requiringMatchTemplate());
                            return null;
                        }),
                    server);
            }, server)
            .thenComposeAsync(ignored -> {
                if (kind == MapSaveTransaction.SaveKind.PUBLISHED) {
                    transactions.write(tx.withStage(MapSaveTransaction.Stage.ACOUSTICS_PUBLISHED));
                    faults.after(PublicationCheckpoint.ACOUSTICS_PUBLISHED);
                }
                // Without navigation data this stage completes at once.
                if (topology == null || topology.navigation() == null)
                    return CompletableFuture.completedFuture(null);
                return worlds.submitArtifact(PerformanceStage.NAVIGATION_ARTIFACT_WRITE, () -> {
                    // The byte count returned by the navigation save is recorded per map and
                    // revision.
                    long bytes = acoustics.navigationArtifacts().save(
                        definition.worldTemplateId(),
                        definition.revision(),
                        topology.navigation());
                    PerformanceRegistry.shared.navigationArtifactBytes(
                        definition.id(),
                        definition.revision(),
                        bytes);
                    return null;
                });
            }, server)
            .thenRunAsync(() -> {
                if (kind == MapSaveTransaction.SaveKind.PUBLISHED) {
                    // Topology is non-null here, because published saves require it on entry; the
                    // NAVIGATION_PUBLISHED stage is written only when navigation exists, but its
                    // checkpoint fires either way.
                    if (topology.navigation() != null) {
                        transactions.write(tx.withStage(MapSaveTransaction.Stage.NAVIGATION_PUBLISHED));
                    }
                    faults.after(PublicationCheckpoint.NAVIGATION_PUBLISHED);
                }
                long start = System.nanoTime();
                // Runs the caller's metadata commit after all artifacts are stored, so committed
                // metadata never points at artifacts that were not written.
                mapCommit.run();
                faults.after(PublicationCheckpoint.MAP_METADATA_COMMITTED);
                Veiled.LOGGER.info(
                    "Map {} metadata commitment completed in {} ms",
                    definition.id(),
                    (System.nanoTime() - start) / 1_000_000.0);
                if (kind == MapSaveTransaction.SaveKind.PUBLISHED)
                    worlds.publishCompiledAcoustics(definition, topology.requiringMatchTemplate());
                PerformanceRegistry.shared.publicationCommitted(
                    definition.id(),
                    definition.revision(),
                    System.nanoTime() - publicationStarted);
                // A cleanup failure is logged and not rethrown, so the save still succeeds; the
                // leftover record is what the recovery check at the start of the next save for
                // this map handles.
                try {
                    transactions.delete(definition.id());
                } catch (RuntimeException cleanup) {
                    Veiled.LOGGER.error(
                        "Map {} committed but transaction cleanup failed",
                        definition.id(),
                        cleanup);
                }
                faults.after(PublicationCheckpoint.TRANSACTION_REMOVED);
            }, server)
            .handleAsync((ignored, failure) -> {
                if (failure != null) {
                    try {
                        // Recovery runs on any stage failure; if recovery itself throws, that
                        // error is attached as suppressed to the original failure.
                        recover.accept(definition.id());
                    } catch (RuntimeException recoveryFailure) {
                        failure.addSuppressed(recoveryFailure);
                    }
                    // If the definition is already committed, the caller gets the translated
                    // checkpoint_committed_cleanup_failed error with the failure suppressed;
                    // otherwise the failure is wrapped in a CompletionException.
                    if (isCommitted.test(definition)) {
                        Veiled.LOGGER.error(
                            "Map {} checkpoint committed, but post-save processing failed",
                            definition.id(),
                            failure);
                        VeiledOperationException committed = VeiledOperationException.translated(
                            "error.veiled.map.checkpoint_committed_cleanup_failed");
                        committed.addSuppressed(failure);
                        throw committed;
                    }
                    throw new CompletionException(failure);
                }
                return null;
            }, server);
    }

    public void commitPublished(
        RuntimeMap runtime,
        MapDefinition definition,
        AcousticTopology topology,
        Runnable mapCommit) {
        Objects.requireNonNull(topology);
        CompletableFuture<Void> result = commitPublishedAsync(runtime, definition, topology, mapCommit);
        // When a server is reachable, managedBlock keeps the server processing its queued tasks
        // until the future is done, so stages scheduled on the server executor can run while this
        // call waits.
        if (runtime != null && runtime.level() != null) {
            runtime.level().getServer().managedBlock(result::isDone);
        }
        try {
            result.join();
        } catch (CompletionException failure) {
            Throwable cause = failure;
            // Nested wrappers are peeled off, for example
            // CompletionException(CompletionException(VeiledOperationException)) rethrows the
            // VeiledOperationException; a non-runtime cause rethrows the outer
            // CompletionException.
            while (cause instanceof CompletionException
                && cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof RuntimeException runtimeFailure) throw runtimeFailure;
            throw failure;
        }
    }

    public void commitDraft(
        RuntimeMap runtime,
        MapDefinition definition,
        Runnable mapCommit) {
        // Unlike the async path, no recovery is attempted before refusing.
        if (transactions.loadAll().stream()
            .anyMatch(value -> value.mapId().equals(definition.id())))
            throw new IllegalStateException(
                "Map has an unresolved save transaction: " + definition.id());
        // The six-argument constructor sets navigationRequired to false and derives default
        // requirements for a draft.
        MapSaveTransaction transaction = new MapSaveTransaction(
            definition.id(),
            definition.worldTemplateId(),
            definition.revision(),
            definition,
            MapSaveTransaction.SaveKind.DRAFT,
            MapSaveTransaction.Stage.PREPARED);
        transactions.write(transaction);
        faults.after(PublicationCheckpoint.TRANSACTION_PREPARED);
        // If publishing or mapCommit throws, the exception propagates with no recover call,
        // leaving the stored transaction for a later recovery run.
        worlds.publishEditorWorld(runtime, definition);
        transactions.write(transaction.withStage(MapSaveTransaction.Stage.TEMPLATE_PUBLISHED));
        faults.after(PublicationCheckpoint.TEMPLATE_PUBLISHED);
        mapCommit.run();
        faults.after(PublicationCheckpoint.MAP_METADATA_COMMITTED);
        try {
            transactions.delete(definition.id());
        } catch (RuntimeException cleanup) {
            Veiled.LOGGER.error(
                "Map {} was committed but its completed save transaction could not be removed",
                definition.id(),
                cleanup);
        }
        faults.after(PublicationCheckpoint.TRANSACTION_REMOVED);
    }
}
