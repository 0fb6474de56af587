/*
 * Runs crash recovery over the save transaction journal. It loads every stored transaction and
 * records unreadable entries as blockers, filed under the owning map id or under a journal-wide
 * key. It then settles each transaction in turn: one counts as committed only when persisted map
 * identities match its template, revision and artifact revision. Uncommitted transactions with
 * their own artifacts have those artifacts moved into a per-transaction recovery directory in four
 * stores, while committed ones must pass template, acoustics, navigation and match-template
 * checks. Success deletes the transaction and clears its blocker, and any failure keeps the
 * transaction stored with a reason that problemForMap, blocksMap, evidence and report read. The
 * detached and install pair runs the same work on a copied repository inside a task, then merges
 * the worker's state back.
 */
package net.dornerex.veiled.map.persistence;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.navigation.storage.LoadedNavigationArtifact;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.publication.PublicationRecoveryEvidence;

/// Completes, compensates, or retains transactional map save artifacts.
///
/// Transactions whose metadata commit is absent are treated as abandoned and
/// their artifacts are quarantined. Transactions already named by persisted
/// metadata are validated against their artifacts before they are cleared.
public final class MapSaveRecovery {
    private final MapRepository maps;
    private final WorldTemplateStore templates;
    private final MapSaveTransactionStore transactions;
    private final AcousticArtifactStore acoustics;
    private final SpatialArtifactPins pins;
    /**
     * Map ids whose transactions passed recovery and were deleted, in the order they finished;
     * abandoned saves land here too once quarantine succeeds.
     */
    private final Set<String> recovered = new LinkedHashSet<>();
    /**
     * Entries of the form "templateId@targetRevision" for saves judged uncommitted, added even
     * when their artifacts were shared and left in place.
     */
    private final Set<String> abandoned = new LinkedHashSet<>();
    /**
     * Key for problems that belong to no single map; problemForMap puts any reason under it in
     * front of every map's own reason, so it blocks all maps.
     */
    private static final String JOURNAL = "<transaction-journal>";
    /**
     * Replaced wholesale by each successful journal scan; it is always an immutable map, so
     * detached() can hand it to a worker without copying.
     */
    private Map<String, String> journalProblems = Map.of();
    /**
     * Set only when loadReport throws and cleared by the next successful scan; currentBlockers
     * files it under the journal-wide key.
     */
    private String directoryFailure;
    /**
     * Per-map reasons; every loaded transaction gets a pending entry first, recoverTransaction may
     * overwrite it with a specific cause, and only full success removes it.
     */
    private final Map<String, String> transactionBlocks = new LinkedHashMap<>();
    /**
     * False after a scan that threw or reported any unreadable entry, which skips orphaned-staging
     * cleanup in recover().
     */
    private boolean transactionJournalReadable = true;

    /**
     * Returns UNKNOWN unless the last recovery of this map verified exactly this definition and
     * reached a verdict. A committed save whose receipt lookup failed has a null receipt and
     * notCommitted false, so it also yields UNKNOWN. The last argument is true only when no
     * blocker, including a journal-wide one, applies to the map.
     */
    public PublicationRecoveryEvidence evidence(MapDefinition requested) {
        VerifiedMetadata verified = verifiedMetadata.get(requested.id());
        if (verified == null || !verified.requested().equals(requested)) {
            return PublicationRecoveryEvidence.UNKNOWN;
        }
        if (verified.receipt() == null && !verified.notCommitted()) {
            return PublicationRecoveryEvidence.UNKNOWN;
        }
        return new PublicationRecoveryEvidence(
                verified.receipt(), verified.notCommitted(), !blocksMap(requested.id()));
    }

    public RecoveryReport report() {
        // The blocker map is rebuilt on each call from transaction blocks, scan problems and any
        // directory failure.
        return new RecoveryReport(recovered, abandoned, currentBlockers());
    }

    public boolean blocksMap(String mapId) {
        return problemForMap(mapId) != null;
    }

    public MapSaveRecovery(MapRepository maps, WorldTemplateStore templates,
                           AcousticArtifactStore acoustics,
                           MapSaveTransactionStore transactions) {
        this(maps, templates, acoustics, transactions, new SpatialArtifactPins());
    }

    public MapSaveRecovery(MapRepository maps, WorldTemplateStore templates,
                           AcousticArtifactStore acoustics,
                           MapSaveTransactionStore transactions,
                           SpatialArtifactPins pins) {
        this.maps = maps;
        this.templates = templates;
        this.acoustics = Objects.requireNonNull(acoustics);
        this.transactions = transactions;
        this.pins = pins;
    }

    public RecoveryReport recover() {
        // A null map id makes the loop below settle every map's transactions.
        recover(null);
        // Orphaned staging is only cleaned up when every transaction was readable.
        if (transactionJournalReadable) {
            templates.cleanupOrphanedStaging();
            templates.matchVariants().cleanupOrphanedStaging();
        }
        return report();
    }

    /// Recovers the transactions of one map, or of every map when mapId is
    /// null. A failing transaction blocks only its own map.
    public void recover(String mapId) {
        MapSaveTransactionStore.LoadReport loaded;
        try {
            // If reading the journal fails, nothing is touched: existing blocks and the previous
            // scan problems stay, and the directory failure blocks every map through the
            // journal-wide key.
            loaded = transactions.loadReport();
        } catch (RuntimeException failure) {
            transactionJournalReadable = false;
            directoryFailure = "Cannot read save transaction directory: "
                    + failure.getMessage();
            Veiled.LOGGER.error("Map save recovery is blocked. Save transactions "
                    + "and artifacts were retained", failure);
            return;
        }
        // The scan runs before filtering, so with a map id given, transactions of other maps still
        // gain a pending block that this call does not clear.
        acceptCompleteScan(loaded);
        for (MapSaveTransaction transaction : loaded.transactions()) {
            if (mapId != null && !transaction.mapId().equals(mapId)) continue;
            try {
                // The catch overwrites any more specific reason stored inside recoverTransaction
                // with the exception message, then moves on so one failing map does not stop the
                // rest.
                recoverTransaction(transaction);
            } catch (RuntimeException failure) {
                transactionBlocks.put(transaction.mapId(),
                        "Recovery blocked: " + failure.getMessage());
                Veiled.LOGGER.error("Map save recovery is blocked for {}. Its "
                        + "transaction and artifacts were retained",
                        transaction.mapId(), failure);
            }
        }
    }

    /**
     * requested is the transaction's target definition; receipt is filled only for a committed
     * save whose exact definition was found persisted; notCommitted is true when no persisted
     * identity matched.
     */
    private record VerifiedMetadata(MapDefinition requested,
                                    MapRepository.PersistedDefinition receipt,
                                    boolean notCommitted) {
    }

    /**
     * Keyed by map id; recoverTransaction removes the entry first, so a failure before the new put
     * leaves no evidence for that map.
     */
    private final Map<String, VerifiedMetadata> verifiedMetadata = new LinkedHashMap<>();

    public record DetachedResult(MapSaveRecovery diagnostics, MapStore.LoadedMaps metadata,
                                 String mapId) {
    }

    /// Returns a task that runs recovery against a detached metadata copy.
    /// Its result is applied with {@link #install(DetachedResult)}.
    public Callable<DetachedResult> detached(String mapId) {
        // State is snapshotted on the calling thread when detached() is called, so the task never
        // reads this instance's mutable collections.
        Map<String, String> scan = journalProblems;
        String directory = directoryFailure;
        Map<String, String> blocks = Map.copyOf(transactionBlocks);
        Set<String> previousRecovered = Set.copyOf(recovered);
        Set<String> previousAbandoned = Set.copyOf(abandoned);
        Map<String, VerifiedMetadata> previousEvidence = Map.copyOf(verifiedMetadata);
        return () -> {
            // Only the repository is copied; templates, acoustics, transactions and pins are the
            // same objects, so quarantine and transaction deletes act on the shared stores.
            MapRepository detachedMaps = maps.detachedCopy();
            MapSaveRecovery worker = new MapSaveRecovery(detachedMaps, templates, acoustics,
                    transactions, pins);
            worker.journalProblems = scan;
            worker.directoryFailure = directory;
            worker.transactionBlocks.putAll(blocks);
            worker.recovered.addAll(previousRecovered);
            worker.abandoned.addAll(previousAbandoned);
            worker.verifiedMetadata.putAll(previousEvidence);
            // Only the unscoped path also runs orphaned-staging cleanup.
            if (mapId == null) worker.recover(); else worker.recover(mapId);
            return new DetachedResult(worker, detachedMaps.loadDetached(), mapId);
        };
    }

    /**
     * A full result replaces verified metadata, blocks and loaded maps outright. A scoped result
     * replaces only that map's entries; other maps' blocks seen by the worker are added only when
     * absent here and not already recovered. For example, a worker scoped to "a" that saw a
     * pending transaction for "b" adds "Save transaction awaits recovery" for "b" unless "b" is in
     * recovered.
     */
    public void install(DetachedResult result) {
        MapSaveRecovery diagnostics = result.diagnostics();
        journalProblems = diagnostics.journalProblems;
        directoryFailure = diagnostics.directoryFailure;
        if (result.mapId() == null) {
            verifiedMetadata.clear();
            verifiedMetadata.putAll(diagnostics.verifiedMetadata);
            transactionBlocks.clear();
            transactionBlocks.putAll(diagnostics.transactionBlocks);
            maps.installLoaded(result.metadata());
        } else {
            String id = result.mapId();
            verifiedMetadata.remove(id);
            if (diagnostics.verifiedMetadata.containsKey(id)) {
                verifiedMetadata.put(id, diagnostics.verifiedMetadata.get(id));
            }
            transactionBlocks.remove(id);
            if (diagnostics.transactionBlocks.containsKey(id)) {
                transactionBlocks.put(id, diagnostics.transactionBlocks.get(id));
            }
            diagnostics.transactionBlocks.forEach((key, reason) -> {
                if (!key.equals(id) && !recovered.contains(key)) {
                    transactionBlocks.putIfAbsent(key, reason);
                }
            });
            maps.installScoped(result.metadata(), id);
        }
        // Recovered and abandoned entries are unioned, never removed.
        recovered.addAll(diagnostics.recovered);
        abandoned.addAll(diagnostics.abandoned);
        transactionJournalReadable = diagnostics.transactionJournalReadable;
    }

    /**
     * Problems without a map id go under the journal-wide key, and several for one key are joined
     * by newlines; two unreadable files for map "x" give one entry with two lines.
     */
    private void acceptCompleteScan(MapSaveTransactionStore.LoadReport loaded) {
        LinkedHashMap<String, String> nextProblems = new LinkedHashMap<>();
        for (MapSaveTransactionStore.LoadProblem problem : loaded.problems()) {
            String key = problem.mapId() == null ? JOURNAL : problem.mapId();
            nextProblems.merge(key, "Unreadable save transaction "
                    + problem.path() + ": " + problem.reason(),
                    (left, right) -> left + "\n" + right);
        }
        journalProblems = Map.copyOf(nextProblems);
        directoryFailure = null;
        transactionJournalReadable = loaded.problems().isEmpty();
        for (MapSaveTransaction transaction : loaded.transactions()) {
            // putIfAbsent keeps a more specific reason already recorded from an earlier pass.
            transactionBlocks.putIfAbsent(transaction.mapId(),
                    "Save transaction awaits recovery");
        }
    }

    private Map<String, String> currentBlockers() {
        // Merge order is transaction blocks, then scan problems, then the directory failure, each
        // joined by a newline onto any existing reason for the same key.
        LinkedHashMap<String, String> result = new LinkedHashMap<>(transactionBlocks);
        journalProblems.forEach((key, reason) -> result.merge(key, reason,
                (left, right) -> left + "\n" + right));
        if (directoryFailure != null) {
            result.merge(JOURNAL, directoryFailure,
                    (left, right) -> left + "\n" + right);
        }
        return result;
    }

    public String problemForMap(String mapId) {
        Map<String, String> problems = currentBlockers();
        String global = problems.get(JOURNAL);
        String local = problems.get(mapId);
        if (global == null) return local;
        // Example: journal-wide "dir failed" and map reason "awaits" give "dir failed\nawaits"; a
        // map with no entry gets just the global text, and null means not blocked.
        return local == null ? global : global + "\n" + local;
    }

    /**
     * Opens the artifact only to prove it loads and closes it at once; a null result passes, and
     * an IOException becomes an unchecked exception so the callers' RuntimeException handlers
     * record it.
     */
    private void validateNavigation(String template, long revision) {
        try {
            LoadedNavigationArtifact artifact =
                    acoustics.navigationArtifacts().loadArtifact(template, revision);
            if (artifact != null) artifact.close();
        } catch (IOException failure) {
            throw new IllegalStateException("Could not verify navigation "
                    + template + "@" + revision, failure);
        }
    }

    private void recoverTransaction(MapSaveTransaction transaction) {
        // Kept because transaction is reassigned when a recovery id is added, and the lambdas
        // below need an effectively final reference.
        MapSaveTransaction original = transaction;
        verifiedMetadata.remove(transaction.mapId());
        // The save committed if persisted metadata names the exact template,
        // revision and artifact revision of the transaction.
        final boolean committed;
        try {
            List<MapStore.PersistedMapIdentity> identities =
                    maps.persistedIdentities(transaction.mapId());
            // Same revision under a different template is a contradiction and fails the map; for
            // example, a transaction for T1 at revision 5 against a persisted identity T2 at
            // revision 5.
            boolean conflictingIdentity = identities.stream().anyMatch(identity ->
                    identity.revision() == original.targetRevision()
                            && !original.templateId().equals(identity.templateId()));
            if (conflictingIdentity) {
                throw new IllegalStateException(
                        "Persisted metadata conflicts with save transaction");
            }
            // All three values must match: a transaction for T1, revision 7, artifact revision 5
            // is committed by identity T1/7/5 but not by T1/7/7, which is also no conflict.
            committed = identities.stream().anyMatch(identity ->
                    original.templateId().equals(identity.templateId())
                            && original.targetRevision() == identity.revision()
                            && original.targetDefinition().artifactRevision()
                            == identity.artifactRevision());
            // Reload before reading committed artifact references.
            maps.reload();
            // A receipt is only formed when the full definition matches, flagged with whether the
            // save was a draft.
            MapRepository.PersistedDefinition receipt = null;
            if (committed) {
                try {
                    Optional<MapDefinition> persisted = maps.persistedDefinitions(
                            transaction.mapId()).stream().filter(definition ->
                            definition.equals(original.targetDefinition())).findFirst();
                    if (persisted.isPresent()) {
                        receipt = new MapRepository.PersistedDefinition(persisted.get(),
                                transaction.kind() == MapSaveTransaction.SaveKind.DRAFT);
                    }
                } catch (RuntimeException unavailable) {
                    // A missing receipt is not fatal; recovery continues and evidence() reports
                    // UNKNOWN for this map.
                    Veiled.LOGGER.debug("Committed metadata receipt is unavailable for {}",
                            transaction.mapId(), unavailable);
                }
            }
            verifiedMetadata.put(transaction.mapId(),
                    new VerifiedMetadata(original.targetDefinition(), receipt, !committed));
        } catch (RuntimeException failure) {
            // The reason is stored, then replaced by the caller's catch with the rethrown message.
            transactionBlocks.put(transaction.mapId(),
                    "Cannot establish committed metadata: " + failure.getMessage());
            throw failure;
        }
        long artifactRevision = transaction.targetDefinition().artifactRevision();
        // A save can reuse the artifacts of an earlier revision; shared
        // artifacts are never quarantined.
        boolean sharedArtifacts = artifactRevision != transaction.targetRevision();
        boolean templateExists = templates.exists(transaction.templateId(), artifactRevision);
        if (committed && !templateExists) {
            transactionBlocks.put(transaction.mapId(), "Missing committed template "
                    + transaction.templateId() + "@" + artifactRevision);
            throw new IllegalStateException("Map '" + transaction.mapId()
                    + "' references committed template revision " + artifactRevision
                    + " but that template is unavailable");
        }
        if (!committed) {
            if (!sharedArtifacts) {
                // A pinned revision stops recovery before anything moves, leaving the transaction
                // stored and the map blocked.
                if (pins.pinned(transaction.templateId(), artifactRevision)) {
                    throw new IllegalStateException("Unresolved publication artifacts are"
                            + " retained by a lobby release");
                }
                // The generated id is written back so the stored transaction names the same id as
                // the recovery directories used below.
                if (transaction.recoveryId() == null) {
                    transaction = transaction.withRecoveryId(UUID.randomUUID().toString());
                    transactions.write(transaction);
                }
                transactions.retainAbandoned(transaction);
                // Each store moves the revision's artifacts under its own recovery directory for
                // this id, in a fixed sub-path per artifact kind.
                templates.quarantine(transaction.templateId(), artifactRevision,
                        templates.recoveryDirectory(transaction.recoveryId()).resolve("template"));
                templates.matchVariants().quarantine(transaction.templateId(),
                        artifactRevision, templates.matchVariants()
                                .recoveryDirectory(transaction.recoveryId())
                                .resolve("match-template"));
                acoustics.quarantine(transaction.templateId(), artifactRevision,
                        acoustics.recoveryDirectory(transaction.recoveryId())
                                .resolve("acoustics.bin"));
                acoustics.navigationArtifacts().quarantine(transaction.templateId(),
                        artifactRevision, acoustics.navigationArtifacts()
                                .recoveryDirectory(transaction.recoveryId())
                                .resolve("navigation.bin"));
            }
            abandoned.add(transaction.templateId() + "@" + transaction.targetRevision());
        } else if (transaction.kind() == MapSaveTransaction.SaveKind.PUBLISHED
                && !acoustics.exists(transaction.templateId(), artifactRevision)) {
            transactionBlocks.put(transaction.mapId(), "Missing compiled acoustics for revision "
                    + artifactRevision);
            throw new IllegalStateException("Committed map " + transaction.mapId()
                    + " is missing compiled acoustics " + artifactRevision);
        }
        // Checks run in order: navigation and match template when the stored requirements ask,
        // then the world template, then requirements read from the published acoustics topology,
        // which may repeat the navigation check.
        if (committed) {
            if (transaction.requirements().navigationRequired()) {
                validateNavigation(transaction.templateId(), artifactRevision);
            }
            if (transaction.requirements().matchTemplateRequired()) {
                WorldTemplateStore.TemplateValidation match = templates.matchVariants()
                        .validate(transaction.templateId(), artifactRevision, true);
                if (!match.valid()) {
                    // No specific block is stored here or in validateNavigation; the caller's
                    // catch records the message.
                    throw new IllegalStateException("Missing or invalid committed"
                            + " match template: " + match.reason());
                }
            }
            var validation = templates.validate(transaction.templateId(), artifactRevision);
            if (!validation.valid()) {
                transactionBlocks.put(transaction.mapId(), validation.reason());
                throw new IllegalStateException("Committed map " + transaction.mapId()
                        + ": " + validation.reason());
            }
            if (transaction.kind() == MapSaveTransaction.SaveKind.PUBLISHED) {
                try {
                    AcousticTopology topology = acoustics.load(transaction.templateId(),
                            artifactRevision);
                    if (topology.requiresNavigation()) {
                        validateNavigation(transaction.templateId(), artifactRevision);
                    }
                    if (topology.requiresMatchTemplate() && !templates.matchVariants()
                            .validate(transaction.templateId(), artifactRevision, true).valid()) {
                        throw new IllegalStateException("Missing or invalid committed"
                                + " match template");
                    }
                } catch (RuntimeException failure) {
                    // Any topology failure is labelled with the target revision before it is
                    // rethrown.
                    transactionBlocks.put(transaction.mapId(),
                            "Revision " + transaction.targetRevision() + ": "
                                    + failure.getMessage());
                    throw failure;
                }
            }
        }
        // Reached after a successful quarantine or after every committed check passed; the
        // transaction is deleted before the map is marked recovered and unblocked.
        transactions.delete(transaction.mapId());
        recovered.add(transaction.mapId());
        transactionBlocks.remove(transaction.mapId());
    }
}
