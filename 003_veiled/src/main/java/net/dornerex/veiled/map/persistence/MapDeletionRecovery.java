/*
 * Completes map deletions recorded as tombstones by the deletion transaction store, so that an
 * interrupted deletion can finish later. Every tombstone and the save journal are loaded up front.
 * A failure in either load stops the whole run and leaves everything in place. A PREPARED
 * tombstone is first compared with what is on disk: it is dropped, kept as ambiguous, or moved to
 * METADATA_REMOVED. The artifact revisions of its template are removed only when nothing still
 * references that template. The tombstone is deleted last, so any step that fails leaves it for
 * the next run.
 */
package net.dornerex.veiled.map.persistence;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;

public final class MapDeletionRecovery {
    private final MapRepository maps;
    private final WorldTemplateStore templateStore;
    private final AcousticArtifactStore acousticArtifacts;
    private final MapDeletionTransactionStore deletionTransactions;
    private final MapSaveTransactionStore saveTransactions;
    private final SpatialArtifactPins pins;

    public MapDeletionRecovery(MapRepository maps, WorldTemplateStore templates, AcousticArtifactStore acoustics,
                               MapDeletionTransactionStore deletions, MapSaveTransactionStore saves,
                               SpatialArtifactPins pins) {
        this.maps = maps;
        this.templateStore = templates;
        this.acousticArtifacts = acoustics;
        this.deletionTransactions = deletions;
        this.saveTransactions = saves;
        this.pins = pins;
    }

    public record Artifact(String templateId, long revision) {}

    /**
     * Finishes interrupted map deletions and returns the artifacts that were removed.
     */
    public List<Artifact> recover() {
        // Collects each revision that was fully removed, including earlier revisions of a deletion
        // whose later revision failed.
        List<Artifact> invalidated = new ArrayList<>();
        List<MapDeletionTransaction> deletions;
        try {
            deletions = this.deletionTransactions.loadAll();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Map deletion recovery is blocked. Tombstones and artifacts were retained", failure);
            // Nothing has been processed yet, so this always returns an empty list.
            return List.copyOf(invalidated);
        }

        MapSaveTransactionStore.LoadReport saveJournal;
        try {
            // Loaded once for all deletions, because pending save transactions can still point at
            // a template that a tombstone wants to remove.
            saveJournal = this.saveTransactions.loadReport();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Map deletion cleanup is blocked because the save journal cannot be inspected; " +
                "tombstones were retained", failure);
            return List.copyOf(invalidated);
        }

        for (MapDeletionTransaction deletion : deletions) {
            // True only when the tombstone names a quarantine and that quarantine still exists in
            // the repository.
            boolean quarantined = deletion.quarantineId() != null &&
                this.maps.deletionQuarantineExists(deletion.mapId(), deletion.quarantineId());
            if (deletion.stage() == MapDeletionTransaction.Stage.PREPARED) {
                boolean metadataPresent = this.maps.metadataDirectoryExists(deletion.mapId());
                // A tombstone without a quarantine ID can only be checked by looking at the
                // metadata. If the metadata is still present, the deletion never took effect and
                // the tombstone is dropped. Otherwise nothing can confirm where the metadata went.
                if (deletion.quarantineId() == null) {
                    if (metadataPresent) {
                        this.deletionTransactions.delete(deletion.mapId());
                    } else {
                        Veiled.LOGGER.error("Legacy map deletion {} has no recovery identity and missing metadata; " +
                            "retaining its tombstone", deletion.mapId());
                    }
                    continue;
                }
                // The metadata is still in place and nothing was quarantined, so the move never
                // started and the deletion is abandoned.
                if (metadataPresent && !quarantined) {
                    this.deletionTransactions.delete(deletion.mapId());
                    continue;
                }
                // Both present, or both absent, leaves it unclear which copy is current, so
                // nothing is changed.
                if (metadataPresent || !quarantined) {
                    Veiled.LOGGER.error("Map deletion {} has an ambiguous metadata move; retaining its tombstone",
                        deletion.mapId());
                    continue;
                }
                // The only remaining case is metadata gone and quarantine present, so the move
                // finished. The stage is saved before cleanup, so a crash from here on skips these
                // checks on the next run.
                deletion = new MapDeletionTransaction(deletion.mapId(), deletion.templateId(),
                    deletion.artifactRevisions(), MapDeletionTransaction.Stage.METADATA_REMOVED,
                    deletion.quarantineId());
                this.deletionTransactions.save(deletion);
            }

            // The tombstone stays at METADATA_REMOVED, so a later run retries once the repository
            // loads cleanly.
            if (!this.maps.loadProblems().isEmpty()) {
                Veiled.LOGGER.error("Cannot clean deleted map {} while map-loading problems remain", deletion.mapId());
                continue;
            }
            if (!saveJournal.problems().isEmpty()) {
                Veiled.LOGGER.error("Cannot clean deleted map {} while the save transaction journal has " +
                    "unreadable entries", deletion.mapId());
                continue;
            }
            // A separate variable is needed because the lambda cannot capture `deletion`, which is
            // reassigned above.
            String deletionTemplateId = deletion.templateId();
            // A reference from a pin, any stored map or any pending save transaction blocks
            // removal of every revision.
            boolean referenced = this.pins.references(deletion.templateId()) ||
                this.maps.referencesTemplate(deletion.templateId()) ||
                saveJournal.transactions().stream()
                    .anyMatch(transaction -> transaction.templateId().equals(deletionTemplateId));
            if (referenced) {
                Veiled.LOGGER.error("Cannot clean deleted map {} because template {} remains referenced",
                    deletion.mapId(), deletion.templateId());
                continue;
            }

            boolean cleanupFailed = false;
            // Each revision is removed from four stores in order. The first failure stops the
            // loop, and a revision that was only partly removed is not reported. Later revisions
            // and the tombstone remain for a retry.
            for (long revision : deletion.artifactRevisions()) {
                try {
                    this.templateStore.delete(deletion.templateId(), revision);
                    this.templateStore.matchVariants().delete(deletion.templateId(), revision);
                    this.acousticArtifacts.delete(deletion.templateId(), revision);
                    this.acousticArtifacts.navigationArtifacts().delete(deletion.templateId(), revision);
                    invalidated.add(new Artifact(deletion.templateId(), revision));
                } catch (RuntimeException failure) {
                    cleanupFailed = true;
                    Veiled.LOGGER.error("Could not finish map deletion cleanup for {}@{}",
                        deletion.templateId(), revision, failure);
                    break;
                }
            }
            // The quarantine is removed before the tombstone, so if removing the quarantine fails,
            // the tombstone still points at it.
            if (!cleanupFailed) {
                try {
                    if (deletion.quarantineId() != null) {
                        this.maps.removeDeletionQuarantine(deletion.mapId(), deletion.quarantineId());
                    }
                    this.deletionTransactions.delete(deletion.mapId());
                } catch (RuntimeException failure) {
                    Veiled.LOGGER.error("Could not remove quarantined metadata for deleted map {}", deletion.mapId(), failure);
                }
            }
        }
        return List.copyOf(invalidated);
    }
}
