/*
 * Reclaims disk space held by finished primary-lobby transactions through a cleanup that can be
 * interrupted and rerun. reclaim walks the index up to a stable receipt, and reclaimInterrupted
 * handles rolled-back transactions. Both pass records to clean, which checks payloads against
 * journal digests, saves an inventory as a cleanup intent, moves payloads into quarantine and
 * deletes it. It advances the record from RETAINED through CLEANUP_INTENT to CLEANUP_COMPLETE,
 * persisting each state with store.replace. Resumed steps recompute inventories and compare them
 * with the intent, so any unexpected change aborts with an identity exception rather than deleting
 * anything.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

final class PrimaryLobbyRetention {
    /**
     * Payload subdirectory names a transaction directory may hold. Their order sets the inventory
     * and quarantine order, and every Entry path must begin with one of them.
     */
    private static final List<String> PAYLOADS = List.of("backup", "discarded", "staging", "move-probe");
    private final Path root;
    private final PrimaryLobbyJournalStore store;
    private final RetainedLobbyBundleStore bundles;
    private final PrimaryLobbyInstaller.Checkpoint checkpoint;

    PrimaryLobbyRetention(
            Path root,
            PrimaryLobbyJournalStore store,
            RetainedLobbyBundleStore bundles,
            PrimaryLobbyInstaller.Checkpoint checkpoint
    ) {
        this.root = root;
        this.store = store;
        this.bundles = bundles;
        this.checkpoint = checkpoint;
    }

    /**
     * Cleans every non-active transaction indexed up to and including the stable one, and archives
     * only those before it. The stable transaction and the currently installed one are cleaned but
     * stay indexed. Example: known ids [a, b, c, d], stable c, installed b: a, b and c are
     * cleaned, only a is archived, and d is not touched.
     */
    void reclaim(
            PrimaryLobbyOwnership ownership,
            PrimaryLobbyReceipt stable,
            IoCancellation cancellation
    ) throws IOException {
        PrimaryLobbyTransactionIndex index = store.index(ownership);
        PrimaryLobbyReceipt installed = store.installed();
        List<UUID> knownIds = index.knownInstallationIds();
        // List position acts as age because the index appends new ids, so ids after the stable one
        // are newer and are left alone.
        int stableIndex = knownIds.indexOf(stable.installationId());
        if (stableIndex < 0) {
            throw invalid("Stable receipt has no indexed transaction");
        }
        for (int position = 0; position <= stableIndex; position++) {
            cancellation.check();
            UUID installationId = knownIds.get(position);
            // The active installation is still in flight, so it is neither required to be terminal
            // nor cleaned.
            if (installationId.equals(index.activeInstallationId())) {
                continue;
            }
            PrimaryLobbyTransactionRecord record = store.transaction(ownership, installationId);
            if (!record.progress().terminal()) {
                throw invalid("Cannot reclaim nonterminal primary lobby transaction " + installationId);
            }
            if (record.cleanupState() != PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE) {
                record = clean(record, cancellation);
            }
            // The state is rechecked because clean can return a record still RETAINED, and such a
            // record must stay indexed for a later pass.
            if (record.cleanupState() == PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE
                    && position < stableIndex
                    && (installed == null || !installationId.equals(installed.installationId()))) {
                store.archive(ownership, record);
            }
        }
    }

    /**
     * Cleans and archives every rolled-back, non-active transaction in any position, with no
     * stable receipt involved; all other phases are skipped.
     */
    void reclaimInterrupted(
            PrimaryLobbyOwnership ownership,
            IoCancellation cancellation
    ) throws IOException {
        PrimaryLobbyTransactionIndex index = store.index(ownership);
        for (UUID installationId : index.knownInstallationIds()) {
            cancellation.check();
            if (installationId.equals(index.activeInstallationId())) {
                continue;
            }
            PrimaryLobbyTransactionRecord record = store.transaction(ownership, installationId);
            if (record.progress().phase() != PrimaryLobbyJournalStore.Phase.ROLLED_BACK) {
                continue;
            }
            PrimaryLobbyTransactionRecord cleaned = record.cleanupState()
                    == PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE
                    ? record : clean(record, cancellation);
            if (cleaned.cleanupState()
                    == PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE) {
                store.archive(ownership, cleaned);
            }
        }
    }

    /**
     * Drives one record toward CLEANUP_COMPLETE and returns the latest persisted record. From
     * RETAINED it verifies payloads and saves the intent first; from CLEANUP_INTENT it resumes
     * with the saved intent. Each step can be rerun after a crash because progress is judged by
     * fresh inventories against the intent, not by remembered steps.
     */
    private PrimaryLobbyTransactionRecord clean(
            PrimaryLobbyTransactionRecord record,
            IoCancellation cancellation
    ) throws IOException {
        PrimaryLobbyJournalStore.Journal progress = record.progress();
        Path transaction = store.transactionPath(progress.id()).getParent();
        Path quarantine = transaction.resolve("quarantine");
        Path intentPath = transaction.resolve("cleanup.json");
        CleanupIntent intent;
        if (record.cleanupState() == PrimaryLobbyTransactionRecord.CleanupState.RETAINED) {
            checkpoint.reached("cleanup-stable-backup");
            // A rolled-back journal with a directory lacking a candidate digest, plus a staging
            // payload on disk, means the terrain copy stopped midway. Such staging cannot be
            // checked by digest, so it is checked against its copy plan instead.
            boolean interruptedCopy = progress.phase()
                    == PrimaryLobbyJournalStore.Phase.ROLLED_BACK
                    && progress.directories().stream()
                    .anyMatch(directory -> directory.candidateDigest() == null)
                    && PrimaryLobbyFiles.exists(transaction.resolve("staging"));
            // Without a staging plan the partial copy cannot be proven, so the record is returned
            // unchanged and stays RETAINED and unarchived.
            if (interruptedCopy && !verifyInterruptedCopy(record, transaction, cancellation)) {
                return record;
            }
            verifyPayloadRoots(transaction, progress, interruptedCopy, cancellation);
            List<Entry> entries = new ArrayList<>();
            for (String payload : PAYLOADS) {
                entries.addAll(inventory(transaction, payload, cancellation));
            }
            // Entries span all payloads in PAYLOADS order and are relative to the transaction
            // directory, e.g. backup/world/level.dat.
            intent = new CleanupIntent(record.saveOwnerId(), progress.id(), false, entries);
            // A rerun after a crash between writing the intent and replacing the record recomputes
            // the same inventory. A different saved intent means the files changed since, so
            // cleanup aborts.
            if (PrimaryLobbyFiles.exists(intentPath)) {
                if (!intent.equals(PrimaryLobbyJournalStore.read(
                        intentPath,
                        CleanupIntent.class
                ))) {
                    throw invalid("Conflicting primary lobby cleanup intent " + transaction);
                }
            } else {
                PrimaryLobbyJournalStore.write(intentPath, CleanupIntent.class, intent);
            }
            PrimaryLobbyTransactionRecord updated = record.update(
                    progress,
                    PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_INTENT
            );
            // The intent is written before the record moves to CLEANUP_INTENT, so a run resuming
            // in that state has an intent to read back.
            store.replace(record, updated);
            record = updated;
        } else {
            intent = PrimaryLobbyJournalStore.read(intentPath, CleanupIntent.class);
        }
        // Rejects a cleanup.json that belongs to another save or transaction.
        if (!record.saveOwnerId().equals(intent.owner())
                || !progress.id().equals(intent.installation())) {
            throw invalid("Foreign primary lobby cleanup intent " + transaction);
        }
        // Made before either branch, so a run resuming after the quarantine directory itself was
        // deleted can still list and walk it.
        PrimaryLobbyFiles.mkdir(quarantine);
        if (!intent.deleting()) {
            // Each payload must be in one of three states: absent everywhere (skipped), still in
            // the transaction directory exactly as inventoried (moved now), or already fully in
            // quarantine from an earlier run (left). Inventories are relative to their own root,
            // so a file lists as backup/x in both places and the lists compare directly. Any mix,
            // such as a half-moved payload, aborts.
            for (String payload : PAYLOADS) {
                List<Entry> expected = intent.entries().stream()
                        .filter(entry -> entry.path().equals(payload)
                                || entry.path().startsWith(payload + "/"))
                        .toList();
                List<Entry> source = inventory(transaction, payload, cancellation);
                List<Entry> target = inventory(quarantine, payload, cancellation);
                if (expected.isEmpty() && source.isEmpty() && target.isEmpty()) {
                    continue;
                }
                if (source.equals(expected) && !source.isEmpty() && target.isEmpty()) {
                    // The whole payload directory moves in one call rather than file by file.
                    PrimaryLobbyFiles.move(transaction.resolve(payload), quarantine.resolve(payload));
                    checkpoint.reached("after-quarantine-" + payload);
                } else if (!source.isEmpty() || !target.equals(expected)) {
                    throw invalid("Primary lobby quarantine contents do not match their intent " + transaction);
                }
            }
            verifyDeleting(transaction, quarantine, intent, cancellation);
            // The deleting flag is saved only after every payload is verified in quarantine. From
            // then on a rerun skips the move loop and goes straight to deletion.
            intent = new CleanupIntent(intent.owner(), intent.installation(), true, intent.entries());
            PrimaryLobbyJournalStore.write(intentPath, CleanupIntent.class, intent);
        }
        // Checked on every run because deletion may already be partly done. verifyDeleting accepts
        // any subset of the intent's entries but rejects changed or extra ones.
        verifyDeleting(transaction, quarantine, intent, cancellation);
        try (Stream<Path> walk = Files.walk(quarantine)) {
            // Reverse path order puts each child before its parent, so directories are empty when
            // deleted and the quarantine directory goes last. Each parent directory is forced
            // after a deletion so the removal is durable before the next one.
            for (Path entry : walk.sorted(Comparator.reverseOrder()).toList()) {
                cancellation.check();
                Files.delete(entry);
                DurableFiles.forceDirectory(entry.getParent());
                checkpoint.reached("after-cleanup-delete");
            }
        }
        // CLEANUP_COMPLETE is recorded only after the whole quarantine walk has finished.
        PrimaryLobbyTransactionRecord finished = record.update(
                progress,
                PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE
        );
        store.replace(record, finished);
        return finished;
    }

    /**
     * Checks that whatever is left in quarantine matches the intent and that no payload has
     * reappeared in the transaction directory. Missing entries are allowed because deletion
     * removes them. An unknown path gets null from the map and fails the equals.
     */
    private static void verifyDeleting(
            Path transaction,
            Path quarantine,
            CleanupIntent intent,
            IoCancellation cancellation
    ) throws IOException {
        Map<String, Entry> expected = new HashMap<>();
        intent.entries().forEach(entry -> expected.put(entry.path(), entry));
        try (Stream<Path> paths = Files.list(quarantine)) {
            for (Path child : paths.toList()) {
                String payload = child.getFileName().toString();
                // A stray top-level name would be deleted by the quarantine walk without ever
                // having been inventoried, so it aborts instead.
                if (!PAYLOADS.contains(payload)) {
                    throw invalid("Unknown primary lobby quarantine payload " + child);
                }
                for (Entry entry : inventory(quarantine, payload, cancellation)) {
                    if (!entry.equals(expected.get(entry.path()))) {
                        throw invalid("Changed primary lobby quarantine entry " + entry.path());
                    }
                }
            }
        }
        for (String payload : PAYLOADS) {
            if (PrimaryLobbyFiles.exists(transaction.resolve(payload))) {
                throw invalid("Primary lobby payload reappeared before cleanup "
                        + transaction.resolve(payload));
            }
        }
    }

    /**
     * Returns false when no staging-plan.json exists. Returns true once the partial staging tree
     * is shown to follow a plan matching this candidate's sealed terrain; any mismatch throws.
     */
    private boolean verifyInterruptedCopy(
            PrimaryLobbyTransactionRecord record,
            Path transaction,
            IoCancellation cancellation
    ) throws IOException {
        Path planPath = transaction.resolve("staging-plan.json");
        if (Files.notExists(planPath, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        PrimaryLobbyReceipt candidate = record.progress().candidate();
        LobbyCopyPlan plan = LobbyCopyPlanStore.read(planPath, cancellation);
        if (!plan.saveOwnerId().equals(record.saveOwnerId())
                || !plan.operationId().equals(candidate.installationId())
                || !plan.identity().equals(candidate.identity())) {
            throw invalid("Foreign primary lobby staging plan " + planPath);
        }
        // The bundle claim is held while the expected plan is rebuilt from its terrain and staging
        // is checked, and try-with-resources releases it afterwards.
        try (RetainedLobbyBundleStore.Acquired claim = bundles.open(
                record.saveOwnerId(),
                candidate.identity(),
                cancellation
        )) {
            VerifiedLobbyBundle bundle = claim.bundle();
            Path dimension = bundle.terrain();
            LobbyCopyPlan expected = LobbyCopyPlan.terrain(
                    record.saveOwnerId(),
                    candidate.installationId(),
                    bundle,
                    dimension,
                    cancellation
            );
            // Comparing against a plan derived afresh from the bundle means a stale or altered
            // plan file cannot vouch for staging.
            if (!plan.equals(expected)) {
                throw invalid("Staging plan differs from the sealed terrain " + planPath);
            }
            plan.requirePartial(transaction.resolve("staging"), dimension, cancellation);
        }
        return true;
    }

    /**
     * Runs before the intent is written. The transaction directory may hold only known names at
     * its top level, and each payload child must match a journal directory by name and carry the
     * digest expected for that payload. For committed transactions the original content must also
     * be intact.
     */
    private void verifyPayloadRoots(
            Path transaction,
            PrimaryLobbyJournalStore.Journal progress,
            boolean interruptedCopy,
            IoCancellation cancellation
    ) throws IOException {
        try (Stream<Path> paths = Files.list(transaction)) {
            for (Path child : paths.toList()) {
                String name = child.getFileName().toString();
                if (!PAYLOADS.contains(name)
                        && !name.equals("transaction.json")
                        && !name.equals("cleanup.json")
                        && !name.equals("staging-plan.json")
                        && !name.equals("staging-plan-pages")) {
                    throw invalid("Unknown primary lobby transaction entry " + child);
                }
            }
        }
        for (String payload : PAYLOADS) {
            // A partial copy has no candidate digest to compare, and verifyInterruptedCopy has
            // already checked it.
            if (interruptedCopy && payload.equals("staging")) {
                continue;
            }
            Path path = transaction.resolve(payload);
            PrimaryLobbyFiles.checkDirectories(path);
            if (!PrimaryLobbyFiles.exists(path)) {
                continue;
            }
            try (Stream<Path> files = Files.list(path)) {
                for (Path child : files.toList()) {
                    String name = child.getFileName().toString();
                    Optional<PrimaryLobbyJournalStore.DirectoryProgress> progressForChild =
                            progress.directories().stream()
                                    .filter(directory -> directory.name().equals(name))
                                    .findFirst();
                    // move-probe must be empty, so any child in it fails here, as does a name no
                    // journal directory has.
                    if (payload.equals("move-probe") || progressForChild.isEmpty()) {
                        throw invalid("Unknown primary lobby payload " + child);
                    }
                    // backup holds original content and is compared to originalDigest, while
                    // discarded and staging hold candidate content and use candidateDigest. A null
                    // expected digest counts as a mismatch.
                    String expected = payload.equals("backup")
                            ? progressForChild.get().originalDigest()
                            : progressForChild.get().candidateDigest();
                    if (expected == null
                            || !expected.equals(PrimaryLobbyFiles.treeDigest(child, cancellation))) {
                        throw invalid("Changed primary lobby payload " + child);
                    }
                }
            }
        }
        // The backup location follows the BackupLocation rule: migration-original under root when
        // there is no previous installation, otherwise this transaction's backup payload.
        if (progress.phase() == PrimaryLobbyJournalStore.Phase.COMMITTED) {
            Path backup = progress.previous() == null
                    ? root.resolve("migration-original")
                    : transaction.resolve("backup");
            for (PrimaryLobbyJournalStore.DirectoryProgress directory : progress.directories()) {
                if (!Objects.equals(
                        directory.originalDigest(),
                        PrimaryLobbyFiles.treeDigest(backup.resolve(directory.name()), cancellation)
                )) {
                    throw invalid("Primary lobby backup does not match its transaction " + backup);
                }
            }
        }
    }

    /**
     * Lists a payload tree in sorted order as entries relative to root. Directories get zero
     * length and no digest; files get their size and SHA-256 hex. A missing payload yields an
     * empty list, which clean treats as absent. Sorting makes inventories of identical trees equal
     * as lists.
     */
    private static List<Entry> inventory(
            Path root,
            String payload,
            IoCancellation cancellation
    ) throws IOException {
        Path path = root.resolve(payload);
        PrimaryLobbyFiles.checkDirectories(path);
        if (!PrimaryLobbyFiles.exists(path)) {
            return List.of();
        }
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path file : walk.sorted().toList()) {
                cancellation.check();
                String relative = PackagePaths.relative(root, file);
                if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                    entries.add(new Entry(relative, true, 0, null));
                } else {
                    PrimaryLobbyFiles.checkFile(file);
                    entries.add(new Entry(
                            relative,
                            false,
                            Files.size(file),
                            fileDigest(file, cancellation)
                    ));
                }
            }
        }
        return List.copyOf(entries);
    }

    /**
     * Reads in 64 KiB chunks, checking cancellation per chunk, and returns the lowercase hex
     * SHA-256.
     */
    private static String fileDigest(Path file, IoCancellation cancellation) throws IOException {
        MessageDigest digest = PackageHashes.sha256Digest();
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = input.read(buffer)) >= 0) {
                cancellation.check();
                digest.update(buffer, 0, length);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Returns rather than throws, so call sites write throw invalid(...).
     */
    private static IOException invalid(String message) {
        return new PrimaryLobbyInstaller.IdentityException(message);
    }

    /**
     * Stored as cleanup.json. deleting false means payloads may still need moving into quarantine;
     * true means only deletion remains. Duplicate paths are rejected so each path maps to a single
     * expected entry in verifyDeleting.
     */
    record CleanupIntent(UUID owner, UUID installation, boolean deleting, List<Entry> entries) {
        CleanupIntent {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(installation);
            entries = List.copyOf(entries);
            if (entries.stream().map(Entry::path).distinct().count() != entries.size()) {
                throw new IllegalArgumentException("Duplicate cleanup inventory paths");
            }
        }
    }

    /**
     * Accepts only slash-separated relative paths under a payload, with no empty, . or .. segment.
     * Example: backup/world/level.dat passes, while backup//x, staging/../x and other/x fail.
     * Directories must have length 0 and no digest; files need a non-negative length and a valid
     * digest.
     */
    record Entry(String path, boolean directory, long length, String sha256) {
        Entry {
            if (path.isEmpty()
                    || path.startsWith("/")
                    || path.contains("\\")
                    || List.of(path.split("/", -1)).stream().anyMatch(part ->
                            part.isEmpty() || part.equals(".") || part.equals(".."))
                    || !PAYLOADS.contains(path.split("/", 2)[0])
                    || (directory
                            ? length != 0 || sha256 != null
                            : length < 0 || !PrimaryLobbyFiles.isDigest(sha256))) {
                throw new IllegalArgumentException("Invalid primary lobby cleanup inventory entry");
            }
        }
    }
}
