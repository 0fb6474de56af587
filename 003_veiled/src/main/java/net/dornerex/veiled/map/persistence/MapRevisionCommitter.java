/*
 * Drives a map save through a fixed sequence of durable steps and turns its result into a
 * PublicationOutcome. Each save reserves storage for the map and its world template and writes a
 * MapSaveTransaction record. It then alternates world or artifact work with storage steps that
 * advance the record's stage, persists metadata through a caller-supplied MetadataCommit, and
 * deletes the record. Failures after storage is reachable go through ReservedPublicationRecovery.
 * Maps whose outcome could not be settled are held in a shared map that blocks later saves until
 * reconciliation evidence is finalized, and recover clears that block.
 */
package net.dornerex.veiled.map.persistence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.ObservedOperationIdentity;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.StartupOutcome;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;
import net.dornerex.veiled.infrastructure.world.api.PublicationWorlds;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.publication.PublicationCheckpoint;
import net.dornerex.veiled.map.publication.PublicationFaultInjector;
import net.dornerex.veiled.map.publication.PublicationOutcome;
import net.dornerex.veiled.map.publication.PublicationProfile;
import net.dornerex.veiled.map.publication.PublicationProgress;
import net.dornerex.veiled.map.publication.PublicationRecoveryEvidence;
import net.dornerex.veiled.map.publication.PublicationRequirements;
import net.dornerex.veiled.map.publication.PublishedMapArtifacts;
import net.dornerex.veiled.map.publication.ReservedPublicationRecovery;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.spatial.SpatialDestinations;

/**
 * Orchestrates publication and finalizes committed receipts on the server boundary.
 */
public final class MapRevisionCommitter {
    private final PublicationWorlds worlds;
    private final MapStorageCoordinator storage;
    /**
     * Runs reconciliation under a reservation and reports evidence of whether a map's metadata was
     * committed; used after failed saves and by recover.
     */
    private final ReservedPublicationRecovery reconcile;
    private final MapSaveTransactionStore transactions;
    private final AcousticArtifactStore acoustics;
    /**
     * Executor for the server-side stages: outcome handling, metadata validation and installation,
     * finalization, and releasing the reservation.
     */
    private final Executor server;
    private final PublicationFaultInjector faults;
    /**
     * Map id to the definition whose save ended without settled reconciliation. commitAsync
     * refuses new saves for an id present here until reconcile evidence for the stored definition
     * is finalized.
     */
    private final Map<String, MapDefinition> recoveryRequired = new HashMap<>();

    public MapRevisionCommitter(
            PublicationWorlds worlds,
            AcousticArtifactStore acoustics,
            MapSaveTransactionStore transactions,
            MapStorageCoordinator storage,
            Executor server,
            ReservedPublicationRecovery reconcile,
            PublicationFaultInjector faults) {
        this.worlds = Objects.requireNonNull(worlds);
        this.acoustics = Objects.requireNonNull(acoustics);
        this.transactions = Objects.requireNonNull(transactions);
        this.storage = Objects.requireNonNull(storage);
        this.server = Objects.requireNonNull(server);
        this.reconcile = Objects.requireNonNull(reconcile);
        this.faults = Objects.requireNonNull(faults);
    }

    /**
     * Re-runs reconciliation for a map whose earlier save needed recovery and returns evidence
     * that must agree with the caller's previous outcome. The returned future fails when
     * reconciliation throws, returns anything but TRUE, or yields evidence that disagrees.
     */
    @SuppressWarnings("FutureReturnValueIgnored")
    public CompletableFuture<PublicationRecoveryEvidence> recover(
            MapDefinition requested,
            PublicationOutcome previous) {
        MapStorageCoordinator.Reservation reservation = storage.reserve(
                requested.id(),
                requested.worldTemplateId()
        );
        CompletableFuture<Boolean> attempt;
        try {
            // A synchronous throw from reconcile becomes a failed future, so the same handler
            // reports it and the reservation is still released.
            attempt = reconcile.reconcile(reservation, requested.id());
        } catch (RuntimeException failure) {
            attempt = CompletableFuture.failedFuture(failure);
        }
        // The reservation is closed after this handler on every path, and the returned future
        // completes only after that close.
        return attempt.handleAsync((reconciled, recoveryFailure) -> {
            // A null or FALSE result counts as incomplete, the same as a thrown failure.
            if (recoveryFailure != null || !Boolean.TRUE.equals(reconciled)) {
                throw new CompletionException(recoveryFailure != null
                        ? recoveryFailure
                        : new IllegalStateException("Publication recovery remains incomplete"));
            }
            PublicationRecoveryEvidence evidence = reconcile.evidence(requested);
            // When the stores give neither a receipt nor proof of non-commit, the previous outcome
            // supplies the missing fact. A prior Committed lends its receipt, and a prior
            // NotCommitted is taken as verified not committed; any other previous outcome leaves
            // the evidence unchanged.
            if (evidence.receipt() == null && !evidence.verifiedNotCommitted()) {
                if (previous instanceof PublicationOutcome.Committed committed) {
                    evidence = new PublicationRecoveryEvidence(
                            committed.receipt(),
                            false,
                            true
                    );
                } else if (previous instanceof PublicationOutcome.NotCommitted) {
                    evidence = new PublicationRecoveryEvidence(null, true, true);
                }
            }
            // Because && binds tighter than ||, this rejects unfinalized evidence, a prior
            // Committed whose receipt differs from the evidence, or a prior NotCommitted without
            // verified non-commit. Example: a previous Committed with receipt R fails against
            // evidence holding a different receipt even when finalized.
            if (!evidence.finalized()
                    || previous instanceof PublicationOutcome.Committed committed
                    && !committed.receipt().equals(evidence.receipt())
                    || previous instanceof PublicationOutcome.NotCommitted
                    && !evidence.verifiedNotCommitted()) {
                throw new CompletionException(new IllegalStateException(
                        "Publication recovery evidence is incomplete or inconsistent"));
            }
            // Two-argument remove clears the block only while it still holds an equal definition,
            // so a block recorded for a different definition of the same id stays.
            recoveryRequired.remove(requested.id(), requested);
            return evidence;
        }, server).whenCompleteAsync((ignored, ignoredFailure) -> reservation.close(), server);
    }

    /**
     * Metadata stages. {@code validateOnServer} runs on the server executor, {@code persistOnStorage}
     * runs on the storage coordinator and returns the durable receipt, and {@code installOnServer}
     * applies that receipt on the server executor.
     */
    public record MetadataCommit(
            Runnable validateOnServer,
            Callable<MapRepository.PersistedDefinition> persistOnStorage,
            Consumer<MapRepository.PersistedDefinition> installOnServer
    ) {
        /**
         * Rejecting null stages here makes a bad commit fail at construction instead of partway
         * through a save that has already written artifacts.
         */
        public MetadataCommit {
            Objects.requireNonNull(validateOnServer);
            Objects.requireNonNull(persistOnStorage);
            Objects.requireNonNull(installOnServer);
        }
    }

    /**
     * Publishes with no progress listener.
     */
    public CompletableFuture<PublicationOutcome> commitPublishedAsync(
            RuntimeMap runtime,
            MapDefinition definition,
            AcousticTopology topology,
            MetadataCommit mapCommit) {
        return commitPublishedAsync(
                runtime,
                definition,
                topology,
                mapCommit,
                PublicationProgress.NONE
        );
    }

    /**
     * Topology is mandatory for this entry point; a null fails synchronously instead of inside the
     * workflow.
     */
    public CompletableFuture<PublicationOutcome> commitPublishedAsync(
            RuntimeMap runtime,
            MapDefinition definition,
            AcousticTopology topology,
            MetadataCommit mapCommit,
            PublicationProgress progress) {
        return commitAsync(
                MapSaveTransaction.SaveKind.PUBLISHED,
                runtime,
                definition,
                Objects.requireNonNull(topology),
                mapCommit,
                progress
        );
    }

    /**
     * Folds the bundle's navigation into its acoustic topology, so the combined topology drives
     * both the acoustics write and the navigation write.
     */
    public CompletableFuture<PublicationOutcome> commitPublishedAsync(
            RuntimeMap runtime,
            MapDefinition definition,
            PublishedMapArtifacts artifacts,
            MetadataCommit mapCommit) {
        return commitPublishedAsync(
                runtime,
                definition,
                artifacts.acoustics().withNavigation(artifacts.navigation()),
                mapCommit
        );
    }

    /**
     * Draft save with no progress listener.
     */
    public CompletableFuture<PublicationOutcome> commitDraftAsync(
            RuntimeMap runtime,
            MapDefinition definition,
            MetadataCommit mapCommit) {
        return commitDraftAsync(
                runtime,
                definition,
                mapCommit,
                PublicationProgress.NONE
        );
    }

    /**
     * Drafts carry no topology, so the match-template, acoustics and navigation steps are skipped;
     * the world is still saved when artifactRevision equals revision.
     */
    public CompletableFuture<PublicationOutcome> commitDraftAsync(
            RuntimeMap runtime,
            MapDefinition definition,
            MetadataCommit mapCommit,
            PublicationProgress progress) {
        return commitAsync(
                MapSaveTransaction.SaveKind.DRAFT,
                runtime,
                definition,
                null,
                mapCommit,
                progress
        );
    }

    /**
     * True when the navigation store reports a current-format artifact for the definition's world
     * template at its artifact revision.
     */
    public boolean hasCurrentNavigation(MapDefinition definition) {
        return acoustics.navigationArtifacts().hasCurrentFormat(
                definition.worldTemplateId(),
                definition.artifactRevision()
        );
    }

    /**
     * Metadata-only save with no progress listener.
     */
    public CompletableFuture<PublicationOutcome> commitMetadataAsync(
            MapDefinition definition,
            MapSaveTransaction.SaveKind saveKind,
            MetadataCommit mapCommit) {
        return commitMetadataAsync(
                definition,
                saveKind,
                mapCommit,
                PublicationProgress.NONE
        );
    }

    /**
     * Saves metadata that points at artifacts from an earlier revision; commitAsync skips the
     * world and template writes because artifactRevision differs from revision.
     */
    public CompletableFuture<PublicationOutcome> commitMetadataAsync(
            MapDefinition definition,
            MapSaveTransaction.SaveKind saveKind,
            MetadataCommit mapCommit,
            PublicationProgress progress) {
        // Thrown directly, not as a failed future. Example: revision 7 with artifactRevision 5
        // passes; an artifactRevision of 7 or 9 is rejected.
        if (definition.artifactRevision() >= definition.revision()) {
            throw new IllegalArgumentException(
                    "Metadata save must reuse an earlier artifact revision");
        }
        // Publishing a lobby from stored artifacts first checks, through worlds.submitArtifact,
        // that those artifacts can serve a lobby; nothing is reserved or written before the check
        // passes.
        if (saveKind == MapSaveTransaction.SaveKind.PUBLISHED
                && definition.kind() == MapKind.LOBBY) {
            return worlds.submitArtifact(PerformanceStage.ACOUSTIC_ARTIFACT_READ, () -> {
                AcousticTopology stored =
                        acoustics.load(definition.worldTemplateId(), definition.artifactRevision());
                // The stored topology must demand a match template and navigation, and the runtime
                // template must already exist, because this path publishes none of them.
                if (!stored.requiresMatchTemplate()
                        || !stored.requiresNavigation()
                        || !worlds.hasRuntimeTemplate(definition)) {
                    throw new IllegalStateException(
                            "Lobby publication artifacts are incomplete");
                }
                // try-with-resources releases the loaded artifact even when destination validation
                // throws.
                try (LoadedNavigationArtifact navigation = acoustics.navigationArtifacts().loadArtifact(
                        definition.worldTemplateId(), definition.artifactRevision())) {
                    navigation.validateDestinations(SpatialDestinations.required(definition));
                }
                // On the server executor, a failed check becomes NotCommitted with COMPLETE
                // finalization, since no transaction was written, and success continues into
                // commitAsync; handleAsync yields a future of a future, which thenCompose
                // flattens.
                return null;
            }).handleAsync((ignored, failure) -> failure == null
                            ? commitAsync(saveKind, null, definition, null, mapCommit, progress)
                            : CompletableFuture.completedFuture(
                            (PublicationOutcome) new PublicationOutcome.NotCommitted(
                            definition,
                            PublicationOutcome.Finalization.COMPLETE,
                            failure)),
                    server).thenCompose(next -> next);
        }
        // Non-lobby and draft metadata saves go straight to the workflow.
        return commitAsync(saveKind, null, definition, null, mapCommit, progress);
    }

    /**
     * Runs the save workflow. Each storage step runs through storage.submit under one reservation
     * held to the end, with world, template and artifact work between them; each storage step
     * advances the record's stage and fires a fault checkpoint. Three atomics carry facts to the
     * failure handler: whether storage was reachable, whether metadata persistence began, and the
     * durable receipt.
     */
    @SuppressWarnings({"FutureReturnValueIgnored", "removal"})
    private CompletableFuture<PublicationOutcome> commitAsync(
            MapSaveTransaction.SaveKind saveKind,
            RuntimeMap runtime,
            MapDefinition definition,
            AcousticTopology topology,
            MetadataCommit mapCommit,
            PublicationProgress progress) {
        // A blocked map stays blocked until evidence for the stored definition is finalized; this
        // early outcome reserves and writes nothing.
        MapDefinition blocked = recoveryRequired.get(definition.id());
        if (blocked != null) {
            if (!reconcile.evidence(blocked).finalized()) {
                return CompletableFuture.completedFuture(new PublicationOutcome.NotCommitted(
                        definition,
                        PublicationOutcome.Finalization.RECOVERY_REQUIRED,
                        new MapStorageException(
                                MapStorageException.Kind.RECONCILIATION_REQUIRED,
                                definition.id(),
                                null)));
            }
            // Finalized evidence lifts the block and the save proceeds.
            recoveryRequired.remove(definition.id());
        }
        // Listener exceptions are logged and swallowed, so progress reporting cannot fail or alter
        // the save.
        PublicationProgress witness = phase -> {
            try {
                progress.entered(phase);
            } catch (RuntimeException failure) {
                Veiled.LOGGER.warn("Publication progress listener failed", failure);
            }
        };
        // The wall-clock start and the monotonic duration feed publicationFinished on success.
        long startedNanos = System.nanoTime();
        long startedUnixMillis = System.currentTimeMillis();
        ObservedOperationIdentity observation = ObservedOperationIdentity.root();
        var durableReceipt = new AtomicReference<MapRepository.PersistedDefinition>();
        var metadataStarted = new AtomicBoolean();
        var storageAvailable = new AtomicBoolean();
        // A differing artifact revision means the save reuses earlier artifacts, so world saving,
        // the match template, acoustics and compiled acoustics are skipped. Example: revision 4
        // with artifactRevision 4 writes everything; revision 5 with artifactRevision 4 does not.
        boolean metadataOnly = definition.artifactRevision() != definition.revision();
        if (saveKind == MapSaveTransaction.SaveKind.PUBLISHED && !metadataOnly) {
            PublicationProfile.forKind(definition.kind())
                    .requirements(topology != null && topology.navigation() != null);
        }
        // Held across every stage and closed only in the final whenCompleteAsync, whatever the
        // outcome.
        MapStorageCoordinator.Reservation reservation =
                storage.reserve(definition.id(), definition.worldTemplateId());
        boolean publishingWorld = saveKind == MapSaveTransaction.SaveKind.PUBLISHED;
        // Grouped as (topology has navigation) or (lobby being published), so a metadata-only
        // lobby publication with no topology still records that navigation is required.
        boolean requiresNavigation = topology != null && topology.navigation() != null
                || definition.kind() == MapKind.LOBBY && publishingWorld;
        // Written at PREPARED; each withStage copy is written over it as steps finish, and the
        // record is deleted only as the last durable step.
        MapSaveTransaction transaction = new MapSaveTransaction(
                definition.id(),
                definition.worldTemplateId(),
                definition.revision(),
                definition,
                saveKind,
                MapSaveTransaction.Stage.PREPARED,
                requiresNavigation,
                // Template-only lobby publication has no acoustic topology to derive this from.
                new PublicationRequirements(
                        publishingWorld,
                        requiresNavigation,
                        publishingWorld
                                && (!metadataOnly
                                || definition.kind() == MapKind.LOBBY)
                )
        );
        witness.entered(EditorSaveProgress.Phase.PREPARING_TRANSACTION);
        // storageAvailable is set only after requireDurablePublication returns, so a failure there
        // is later reported as NotCommitted COMPLETE without reconciliation. An existing
        // transaction for the same map is refused rather than overwritten.
        var workflow = storage.submit(reservation, () -> {
                    transactions.requireDurablePublication();
                    storageAvailable.set(true);
                    if (transactions.hasTransactionForMap(definition.id())) {
                        throw new IllegalStateException(
                                "Map has an unresolved save transaction: " + definition.id());
                    }
                    // The record is durable before any world or artifact write starts.
                    transactions.write(transaction);
                    faults.after(PublicationCheckpoint.TRANSACTION_PREPARED);
                    return null;
                })
                .thenComposeAsync(ignored -> metadataOnly
                                ? CompletableFuture.completedFuture((Void) null)
                                : publishWorld(runtime, definition, witness), server)
                .thenCompose(ignored -> storage.submit(reservation, () -> {
                    // TEMPLATE_PUBLISHED is recorded even when metadataOnly skipped the world
                    // save.
                    transactions.write(transaction.withStage(
                            MapSaveTransaction.Stage.TEMPLATE_PUBLISHED
                    ));
                    faults.after(PublicationCheckpoint.TEMPLATE_PUBLISHED);
                    return null;
                }))
                .thenComposeAsync(ignored -> {
                    // Only full published saves publish the match template and write acoustics,
                    // and the template must be ready before the acoustics are written.
                    if (saveKind != MapSaveTransaction.SaveKind.PUBLISHED || metadataOnly) {
                        return CompletableFuture.completedFuture(null);
                    }
                    witness.entered(EditorSaveProgress.Phase.PREPARING_TEMPLATE);
                    CompletableFuture<Void> template =
                            worlds.publishMatchTemplateAsync(definition, topology);
                    return template.thenComposeAsync(templateReady -> {
                        witness.entered(EditorSaveProgress.Phase.WRITING_ACOUSTICS);
                        return worlds.submitArtifact(
                                PerformanceStage.ACOUSTIC_ARTIFACT_WRITE,
                                () -> {
                                    // Saves the topology marked as requiring a match template,
                                    // under the artifact revision rather than the definition
                                    // revision.
                                    acoustics.save(
                                            definition.worldTemplateId(),
                                            definition.artifactRevision(),
                                            topology.requiringMatchTemplate()
                                    );
                                    return null;
                                }
                        );
                    }, server);
                }, server)
                .thenCompose(ignored -> storage.submit(reservation, () -> {
                    // Drafts record no stage here; published saves record ACOUSTICS_PUBLISHED even
                    // when metadataOnly skipped the write.
                    if (saveKind == MapSaveTransaction.SaveKind.PUBLISHED) {
                        transactions.write(transaction.withStage(
                                MapSaveTransaction.Stage.ACOUSTICS_PUBLISHED
                        ));
                        faults.after(PublicationCheckpoint.ACOUSTICS_PUBLISHED);
                    }
                    return null;
                }))
                .thenComposeAsync(ignored -> {
                    // Navigation is written whenever the topology carries it; drafts and
                    // metadata-only saves pass a null topology and skip this.
                    if (topology == null || topology.navigation() == null) {
                        return CompletableFuture.completedFuture(null);
                    }
                    witness.entered(EditorSaveProgress.Phase.WRITING_NAVIGATION);
                    return worlds.submitArtifact(
                            PerformanceStage.NAVIGATION_ARTIFACT_WRITE,
                            () -> {
                                long bytes = acoustics.navigationArtifacts().save(
                                        definition.worldTemplateId(),
                                        definition.artifactRevision(),
                                        topology.navigation()
                                );
                                // Records the written artifact size against the map id and
                                // revision.
                                PerformanceRegistry.shared.navigationArtifactBytes(
                                        definition.id(),
                                        definition.revision(),
                                        bytes
                                );
                                return null;
                            }
                    );
                }, server)
                .thenCompose(ignored -> storage.submit(reservation, () -> {
                    // NAVIGATION_PUBLISHED is written only when navigation was saved, but the
                    // checkpoint fires for every published save.
                    if (saveKind == MapSaveTransaction.SaveKind.PUBLISHED) {
                        if (topology != null && topology.navigation() != null) {
                            transactions.write(transaction.withStage(
                                    MapSaveTransaction.Stage.NAVIGATION_PUBLISHED
                            ));
                        }
                        faults.after(PublicationCheckpoint.NAVIGATION_PUBLISHED);
                    }
                    return null;
                }))
                .thenComposeAsync(ignored -> {
                    // Validation runs before metadataStarted is set, so a validation failure is
                    // known not to have touched metadata.
                    mapCommit.validateOnServer().run();
                    witness.entered(EditorSaveProgress.Phase.COMMITTING);
                    // From here on metadata may be persisted, so a later failure without a receipt
                    // and without proof of non-commit becomes Unresolved.
                    metadataStarted.set(true);
                    return storage.submit(reservation, () -> {
                                // A null receipt fails the step with a message instead of
                                // completing a commit with nothing to install.
                                MapRepository.PersistedDefinition receipt =
                                        Objects.requireNonNull(
                                                mapCommit.persistOnStorage().call(),
                                                "Metadata persistence returned no receipt"
                                        );
                                // Stored before the fault checkpoint, so a failure injected at
                                // MAP_METADATA_COMMITTED still yields a Committed outcome carrying
                                // this receipt.
                                durableReceipt.set(receipt);
                                faults.after(PublicationCheckpoint.MAP_METADATA_COMMITTED);
                                return receipt;
                            })
                            .thenAcceptAsync(mapCommit.installOnServer(), server);
                }, server)
                .thenRunAsync(() -> {
                    // Compiled acoustics are handed over only for full published saves, and only
                    // after metadata has been installed.
                    witness.entered(EditorSaveProgress.Phase.FINALIZING);
                    if (saveKind == MapSaveTransaction.SaveKind.PUBLISHED && !metadataOnly) {
                        worlds.publishCompiledAcoustics(
                                definition,
                                topology.requiringMatchTemplate()
                        );
                    }
                    PerformanceRegistry.shared.publicationFinished(
                            definition.id(),
                            definition.revision(),
                            startedUnixMillis,
                            System.nanoTime() - startedNanos,
                            observation,
                            StartupOutcome.COMPLETED
                    );
                }, server)
                .thenCompose(ignored -> storage.submit(
                reservation,
                        () -> {
                            // Removing the record is the last durable step; a failure here reaches
                            // the reconciliation path below with a receipt already captured.
                            transactions.delete(definition.id());
                            faults.after(PublicationCheckpoint.TRANSACTION_REMOVED);
                            return null;
                        }))
                .handleAsync((ignored, failure) -> {
                    // On success the receipt is always set, since the persist step ran, and the
                    // diagnostics list is empty.
                    if (failure == null) {
                        return CompletableFuture.completedFuture(
                                (PublicationOutcome) new PublicationOutcome.Committed(
                                        durableReceipt.get(),
                                        PublicationOutcome.Finalization.COMPLETE,
                                        List.of()));
                    }
                    // A failure before storage was confirmed means no record was written, so no
                    // reconciliation is attempted.
                    if (!storageAvailable.get()) {
                        return CompletableFuture.completedFuture(
                                (PublicationOutcome) new PublicationOutcome.NotCommitted(
                                definition,
                                PublicationOutcome.Finalization.COMPLETE,
                                failure));
                    }
                    witness.entered(EditorSaveProgress.Phase.RECONCILING);
                    CompletableFuture<Boolean> cleanup;
                    try {
                        // A synchronous throw from reconcile becomes a failed future, so the
                        // handler below still runs.
                        cleanup = reconcile.reconcile(reservation, definition.id());
                    } catch (RuntimeException cleanupFailure) {
                        cleanup = CompletableFuture.failedFuture(cleanupFailure);
                    }
                    return cleanup.handleAsync((reconciled, cleanupFailure) -> {
                        // Throwable.addSuppressed rejects self-suppression, so the same exception
                        // is never added to itself.
                        if (cleanupFailure != null && cleanupFailure != failure) {
                            failure.addSuppressed(cleanupFailure);
                        }
                        PublicationRecoveryEvidence evidence = reconcile.evidence(definition);
                        // A receipt captured in this run wins; otherwise the evidence may show
                        // that metadata was committed even though this run did not capture the
                        // receipt.
                        MapRepository.PersistedDefinition receipt = durableReceipt.get() != null
                                ? durableReceipt.get()
                                : evidence.receipt();
                        // The state counts as current only if reconciliation completed and
                        // returned TRUE.
                        boolean current = cleanupFailure == null && Boolean.TRUE.equals(reconciled);
                        if (receipt != null) {
                            // Installs the receipt again so the server reflects committed metadata
                            // even when the earlier install never ran or failed; an install
                            // failure leaves the save committed but not current.
                            try {
                                mapCommit.installOnServer().accept(receipt);
                            } catch (RuntimeException installFailure) {
                                current = false;
                                if (installFailure != failure) {
                                    failure.addSuppressed(installFailure);
                                }
                            }
                            if (!current) {
                                recoveryRequired.put(definition.id(), definition);
                            }
                            // Example: metadata persisted, record deletion failed, reconcile
                            // returned TRUE and install succeeded gives Committed COMPLETE with
                            // that failure as its only diagnostic. If reconcile returned FALSE,
                            // the result is RECOVERY_REQUIRED and the map is blocked.
                            return new PublicationOutcome.Committed(
                                    receipt,
                                    current
                                            ? PublicationOutcome.Finalization.COMPLETE
                                            : PublicationOutcome.Finalization.RECOVERY_REQUIRED,
                                    List.of(failure));
                        }
                        // Without a receipt, a save that reached metadata persistence and lacks
                        // verified non-commit cannot tell whether it committed.
                        if (metadataStarted.get() && !evidence.verifiedNotCommitted()) {
                            recoveryRequired.put(definition.id(), definition);
                            return new PublicationOutcome.Unresolved(definition, failure);
                        }
                        // Example: the navigation write failed, metadataStarted is false and
                        // reconcile returned TRUE, giving NotCommitted COMPLETE with no block; if
                        // reconcile returned FALSE, the result is RECOVERY_REQUIRED and the map is
                        // blocked.
                        if (!current) {
                            recoveryRequired.put(definition.id(), definition);
                        }
                        return (PublicationOutcome) new PublicationOutcome.NotCommitted(
                                definition,
                                current
                                        ? PublicationOutcome.Finalization.COMPLETE
                                        : PublicationOutcome.Finalization.RECOVERY_REQUIRED,
                                failure);
                    }, server);
                }, server)
                .thenCompose(outcome -> outcome)
                .whenCompleteAsync((ignored, ignoredFailure) -> reservation.close(), server);
        // Callers get a copy, so completing it cannot disturb the workflow itself.
        return workflow.copy();
    }

    /**
     * Marks SAVING_WORLD and delegates to the world publisher with the same listener; commitAsync
     * passes its logging wrapper.
     */
    private CompletableFuture<Void> publishWorld(
            RuntimeMap runtime,
            MapDefinition definition,
            PublicationProgress progress) {
        progress.entered(EditorSaveProgress.Phase.SAVING_WORLD);
        return worlds.publishEditorWorldAsync(runtime, definition, progress);
    }

    /**
     * Blocking variant of {@link #commitPublishedAsync}. When the runtime has a level, the server
     * keeps running its tasks while waiting for the outcome.
     */
    @SuppressWarnings("removal")
    public void commitPublished(
            RuntimeMap runtime,
            MapDefinition definition,
            AcousticTopology topology,
            MetadataCommit mapCommit) {
        // Checked before the save starts, so a null topology throws directly.
        Objects.requireNonNull(topology);
        CompletableFuture<PublicationOutcome> result =
                commitPublishedAsync(runtime, definition, topology, mapCommit);
        // managedBlock keeps the level's server event loop running queued tasks until the result
        // is done, so work posted to that loop can still run while this thread waits; without a
        // level, join blocks plainly.
        if (runtime != null && runtime.level() != null) {
            net.minecraft.util.thread.BlockableEventLoop<?> eventLoop =
                    runtime.level().getServer();
            eventLoop.managedBlock(result::isDone);
        }
        try {
            requireComplete(result.join());
        } catch (CompletionException failure) {
            // Unwraps nested CompletionExceptions to their root; a RuntimeException root is
            // rethrown directly, and any other root lets the original wrapper propagate.
            Throwable cause = failure;
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof RuntimeException runtimeFailure) {
                throw runtimeFailure;
            }
            throw failure;
        }
    }

    /**
     * Waits the same way as commitPublished, but failures from join or requireComplete propagate
     * without unwrapping.
     */
    public void commitDraft(
            RuntimeMap runtime,
            MapDefinition definition,
            MetadataCommit mapCommit) {
        CompletableFuture<PublicationOutcome> result =
                commitDraftAsync(runtime, definition, mapCommit);
        if (runtime != null && runtime.level() != null) {
            net.minecraft.util.thread.BlockableEventLoop<?> eventLoop =
                    runtime.level().getServer();
            eventLoop.managedBlock(result::isDone);
        }
        requireComplete(result.join());
    }

    /**
     * Returns normally only for a fully finalized commit; any other outcome is thrown as a failure
     * describing it.
     */
    public static void requireComplete(PublicationOutcome outcome) {
        // COMPLETE is the only outcome that returns normally; a committed save still needing
        // recovery throws COMMITTED_CLEANUP_FAILED with its diagnostics attached as suppressed.
        if (outcome instanceof PublicationOutcome.Committed committed) {
            if (committed.finalization() == PublicationOutcome.Finalization.COMPLETE) {
                return;
            }
            MapStorageException failure = new MapStorageException(
                    MapStorageException.Kind.COMMITTED_CLEANUP_FAILED,
                    committed.receipt().definition().id(),
                    null,
                    java.util.List.of(),
                    outcome
            );
            committed.diagnostics().forEach(failure::addSuppressed);
            throw failure;
        }
        // Unresolved carries its failure both as the cause and as a suppressed exception.
        if (outcome instanceof PublicationOutcome.Unresolved unresolved) {
            MapStorageException failure = new MapStorageException(
                    MapStorageException.Kind.RECONCILIATION_REQUIRED,
                    unresolved.requested().id(),
                    unresolved.failure(),
                    java.util.List.of(),
                    outcome
            );
            failure.addSuppressed(unresolved.failure());
            throw failure;
        }
        // Any outcome reaching here must be NotCommitted; any other type throws
        // ClassCastException.
        PublicationOutcome.NotCommitted rejected = (PublicationOutcome.NotCommitted) outcome;
        // A rejected save that left state to reconcile is reported the same way as an unresolved
        // one.
        if (rejected.finalization() == PublicationOutcome.Finalization.RECOVERY_REQUIRED) {
            MapStorageException failure = new MapStorageException(
                    MapStorageException.Kind.RECONCILIATION_REQUIRED,
                    rejected.requested().id(),
                    rejected.failure(),
                    java.util.List.of(),
                    outcome
            );
            failure.addSuppressed(rejected.failure());
            throw failure;
        }
        // A cleanly rejected save rethrows its failure wrapped in a CompletionException.
        throw new CompletionException(rejected.failure());
    }
}
