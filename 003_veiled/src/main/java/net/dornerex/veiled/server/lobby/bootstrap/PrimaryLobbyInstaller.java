/*
 * Installs a lobby release into the primary dimension's directories through a journaled,
 * crash-recoverable transaction, and keeps the chosen releases pinned against cleanup. A caller
 * resolves a candidate, stages it by copying the bundle's terrain into a per-transaction staging
 * tree, then commits by moving each live directory to a backup and the staged copy into place,
 * saving every step to the journal before and after each move. recover reads that journal after an
 * interruption: before cutover it only checks that the originals are untouched, and after cutover
 * it rolls each directory back to its original. Every entry point runs inside exclusively, which
 * holds both this object's monitor and an OS lock on installer.lock. The preparation claim, the
 * retained set and the retention flag are the shared state that these calls read and replace.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.server.lobby.LobbyArtifactIntegrityException;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PrimaryLobbyHostContract;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot;

/**
 * Instances are meant to be shared per primary dimension; the monitor serialises in-process
 * callers and the lock file serialises processes.
 */
public final class PrimaryLobbyInstaller implements AutoCloseable {
    /**
     * Absolute and normalized so that the startsWith overlap test in resolveCandidate compares
     * real path prefixes; root is derived from primary and holds the lock, the journal and every
     * transaction tree.
     */
    private final Path primary, worldRoot, root;
    private final RetainedLobbyBundleStore bundles;
    private final LobbyBundleCollection bundleCollection;
    private final PrimaryLobbyCandidates candidates;
    private final PrimaryLobbyRetention retention;
    private final SpatialArtifactPins pins;
    private final PrimaryLobbyJournalStore store;
    private final Checkpoint checkpoint;
    /**
     * Key under which this installer's artifact pins are registered, replaced or marked
     * unreadable.
     */
    private static final String RETENTION_OWNER = "primary-lobby-installer";
    /**
     * Replaced as a whole by pinReceipts and read without the lock by retainedReleases, hence
     * volatile.
     */
    private volatile Set<LobbyReleaseIdentity> retained = Set.of();
    /**
     * Set true only at the end of pinReceipts; cleared by close, by a cleanup failure, and by any
     * failure passing through exclusively.
     */
    private volatile boolean retentionComplete;
    /**
     * At most one live preparation, which owns a claim on the assessed bundle until
     * closePreparation closes it; only touched under the monitor.
     */
    private PrimaryLobbyCandidates.Preparation preparation;

    public PrimaryLobbyInstaller(Path primaryDimension, LobbyReleaseStore releases, Path worldRoot, SpatialArtifactPins pins) {
        // Production path with a no-op checkpoint.
        this(primaryDimension, releases, worldRoot, pins, ignored -> {});
    }

    /**
     * The checkpoint is called with named milestones such as "preparing" and "cutover"; if it
     * throws, the operation stops at exactly that point and leaves the journal on disk for
     * recover.
     */
    PrimaryLobbyInstaller(Path primaryDimension, LobbyReleaseStore releases, Path worldRoot,
                          SpatialArtifactPins pins, Checkpoint checkpoint) {
        this.primary = primaryDimension.toAbsolutePath().normalize();
        this.worldRoot = worldRoot.toAbsolutePath().normalize();
        this.root = PrimaryLobbyOwnership.directory(this.primary);
        this.bundles = new RetainedLobbyBundleStore(root, this.worldRoot, pins, checkpoint);
        this.candidates = new PrimaryLobbyCandidates(bundles, releases, pins);
        this.bundleCollection = new LobbyBundleCollection(root, bundles, pins, checkpoint);
        this.store = new PrimaryLobbyJournalStore(root, checkpoint);
        this.pins = pins;
        this.checkpoint = checkpoint;
        this.retention = new PrimaryLobbyRetention(root, store, bundles, checkpoint);
    }

    public void recover() throws IOException { recover(new IoCancellation()); }

    /**
     * Returns quietly for a save that is not enrolled, whereas exclusively would reject it.
     */
    void recover(IoCancellation cancellation) throws IOException {
        cancellation.check();
        if (!PrimaryLobbyOwnership.isEnrolled(primary)) return;
        exclusively(owner -> {
            recover(owner, cancellation);
            // Any held preparation is dropped, because recovery may have rolled back the
            // transaction it was staging.
            closePreparation();
            return null;
        });
    }

    public PreparedPrimaryLobbyInstallation stage(String selectedReleaseId) throws IOException {
        return stage(selectedReleaseId, new IoCancellation());
    }

    PreparedPrimaryLobbyInstallation stage(String selectedReleaseId, IoCancellation cancellation) throws IOException {
        // Resolve and stage take the lock separately; the preparation field carries the bundle
        // claim between the two calls.
        return stageResolved(resolveCandidate(selectedReleaseId, Optional.empty(), null, cancellation), cancellation);
    }

    PrimaryLobbyCandidates.Resolved resolveCandidate(String selected, Optional<LobbyReleaseIdentity> pinned,
                                                     PrimaryLobbyHostContract host, IoCancellation cancellation)
            throws IOException { return resolveCandidate(selected, pinned, host, null, cancellation); }

    /**
     * Refuses a second preparation, overlapping paths or a full transaction index, and recovers
     * before resolving so that it starts from a settled journal.
     */
    PrimaryLobbyCandidates.Resolved resolveCandidate(String selected, Optional<LobbyReleaseIdentity> pinned,
                                                     PrimaryLobbyHostContract host, HostContentSnapshot content,
                                                     IoCancellation cancellation) throws IOException {
        cancellation.check();
        return exclusively(owner -> {
            if (preparation != null) throw new IdentityException("A primary lobby preparation already owns the bundle");
            // For example, primary /w/dim with worldRoot /w fails because the primary lies inside
            // the save, and the reverse nesting fails too.
            if (primary.startsWith(worldRoot) || worldRoot.startsWith(primary)) throw new IOException("Primary lobby source and save overlap");
            recover(owner, cancellation);
            PrimaryLobbyTransactionIndex index = store.index(owner);
            if (!index.hasCapacityForInstallation())
                throw PrimaryLobbyCapacityException.report(root, index, cancellation);
            // The preparation is stored before returning, so a later resolve fails until it is
            // staged, committed or closed.
            preparation = candidates.resolve(owner.ownerId(), selected, pinned, host, content, fallback(owner), cancellation);
            return preparation.resolved();
        });
    }

    /**
     * Stages only the exact Resolved object handed out by resolveCandidate, and falls back at most
     * once if the candidate's content turns out to be unusable.
     */
    PreparedPrimaryLobbyInstallation stageResolved(PrimaryLobbyCandidates.Resolved resolved, IoCancellation cancellation)
            throws IOException {
        cancellation.check();
        return exclusively(owner -> {
            PrimaryLobbyTransactionIndex index = store.index(owner);
            // A still-active journal means an earlier install was never settled; recover must run
            // first.
            if (index.activeInstallationId() != null)
                throw new IdentityException("Unsettled primary lobby transaction");
            cancellation.check();
            if (!index.hasCapacityForInstallation())
                throw PrimaryLobbyCapacityException.report(root, index, cancellation);
            // Reference comparison on purpose: an equal but different Resolved from another call
            // is rejected.
            if (preparation == null || preparation.resolved() != resolved
                    || !preparation.claim().bundle().identity().equals(resolved.identity()))
                throw new IdentityException("Primary lobby preparation no longer owns the assessed bundle");
            PrimaryLobbyCandidates.Preparation accepted = preparation;
            try { return stageCopy(owner, resolved, cancellation); }
            catch (CandidateContentRejected unusable) {
                // Rolls back the PREPARING journal that stageCopy may already have begun, before
                // the bundle claim is released.
                recover(owner, cancellation);
                closePreparation();
                // A fallback that is itself rejected is not retried; the rejection goes to the
                // caller.
                if (accepted.fallback()) throw unusable;
                preparation = candidates.fallback(owner.ownerId(), resolved.selection(), accepted.host(),
                        accepted.content(), fallback(owner), unusable, cancellation);
                // Outside the catch, so a rejection of the fallback copy propagates unchanged.
                return stageCopy(owner, preparation.resolved(), cancellation);
            }
        });
    }

    /**
     * Falls back to the stable installation, else the last ready receipt, else nothing; both
     * lookups apply the owner check.
     */
    private List<PrimaryLobbyReceipt> fallback(PrimaryLobbyOwnership owner) throws IOException {
        StableLobbyReceipt stable = stable(owner);
        if (stable != null) return List.of(stable.installation());
        PrimaryLobbyReceipt legacy = receipt(owner, store.lastReady());
        return legacy == null ? List.of() : List.of(legacy);
    }

    /**
     * Builds a new candidate receipt, confirms the stem is unchanged since assessment, and copies
     * terrain into staging under a journal that moves from PREPARING to STAGED.
     */
    private PreparedPrimaryLobbyInstallation stageCopy(PrimaryLobbyOwnership owner,
                                                       PrimaryLobbyCandidates.Resolved resolved,
                                                       IoCancellation cancellation) throws IOException {
        // Recorded as previous; commit refuses to proceed if the installed receipt differs from it
        // by then.
        PrimaryLobbyReceipt previous = receipt(owner, store.installed());
        LobbyReleaseIdentity identity = resolved.identity();
        VerifiedLobbyBundle bundle = resolved.bundle();
        // A fresh random installation id keeps each attempt's transaction directory distinct even
        // for the same release.
        PrimaryLobbyReceipt candidate = new PrimaryLobbyReceipt(owner.ownerId(), UUID.randomUUID(), identity,
                "minecraft:overworld", identity.releaseManifestSha256());
        // An unreadable stem becomes CandidateContentRejected, which is what triggers the fallback
        // in stageResolved.
        String stem; try { stem = bundle.runtimeStem(); }
        catch (NoSuchFileException | LobbyArtifactIntegrityException invalid) {
            throw new CandidateContentRejected(CandidateContentRejected.Reason.ARTIFACT_INVALID,
                    "Cannot read the assessed lobby template stem", invalid);
        }
        if (!resolved.stem().equals(stem))
            throw new CandidateContentRejected(CandidateContentRejected.Reason.ARTIFACT_INVALID,
                    "Primary lobby template stem changed after assessment", null);
        // Original digests of the live directories; commit skips the backup move for a directory
        // whose original digest is null.
        List<PrimaryLobbyJournalStore.DirectoryProgress> directories = new ArrayList<>();
        for (String name : PrimaryLobbyJournalStore.DIRECTORIES)
            directories.add(new PrimaryLobbyJournalStore.DirectoryProgress(name,
                    PrimaryLobbyFiles.treeDigest(primary.resolve(name), cancellation),
                    null, PrimaryLobbyJournalStore.Step.UNTOUCHED));
        PrimaryLobbyJournalStore.Journal journal = new PrimaryLobbyJournalStore.Journal(candidate, previous,
                PrimaryLobbyJournalStore.Phase.PREPARING, directories);
        cancellation.check();
        LobbyCopyPlan copyPlan = LobbyCopyPlan.terrain(owner.ownerId(), journal.id(), bundle, bundle.terrain(), cancellation);
        // The space check runs before store.begin, so running out of space leaves no transaction
        // behind.
        copyPlan.requireSpace(root);

        // From here on the journal exists and recover owns the cleanup of any interruption.
        store.begin(journal, checkpoint);
        // The copy plan is saved inside the transaction tree next to the staging directory it
        // fills.
        LobbyCopyPlanStore.write(transaction(journal).resolve("staging-plan.json"), copyPlan, cancellation);
        checkpoint.reached("preparing");
        cancellation.check();
        Path staging = staging(journal);
        copyPlan.copy(staging, bundle.terrain(), cancellation);
        checkpoint.reached("after-staging-copy");
        // Staged digests are taken after the completeness check; verifyBeforeCutover and rollback
        // compare against them.
        copyPlan.requireComplete(staging, cancellation);
        for (PrimaryLobbyJournalStore.DirectoryProgress directory : directories) {
            String copied = PrimaryLobbyFiles.treeDigest(staging.resolve(directory.name()), cancellation);
            journal = journal.directory(directory.staged(copied));
        }
        // Staging is flushed to disk before STAGED is recorded, so that phase never describes
        // content that may not survive a crash.
        DurableFiles.forceTree(staging, cancellation);
        store.journal(journal.phase(PrimaryLobbyJournalStore.Phase.STAGED));
        checkpoint.reached("staged");
        cancellation.check();
        return new PreparedPrimaryLobbyInstallation(resolved.selection(),
                new InstalledLobby(candidate, bundle.release(), bundle), stem);
    }

    public InstalledLobby commit(PreparedPrimaryLobbyInstallation prepared) throws IOException {
        return commit(prepared, new IoCancellation());
    }

    /**
     * Moves staged directories into place one at a time, saving intent and result around each
     * rename, then writes the installed receipt and marks the journal COMMITTED.
     */
    InstalledLobby commit(PreparedPrimaryLobbyInstallation prepared, IoCancellation cancellation) throws IOException {
        cancellation.check();
        return exclusively(owner -> {
            PrimaryLobbyJournalStore.Journal journal = journal(owner);
            if (journal == null || journal.phase() != PrimaryLobbyJournalStore.Phase.STAGED
                    || !journal.candidate().equals(prepared.candidate().receipt()))
                throw new IOException("Primary lobby staging transaction no longer matches");
            // Guards against another install having completed between staging and commit.
            if (!Objects.equals(receipt(owner, store.installed()), journal.previous()))
                throw new IOException("Primary lobby installed receipt changed during staging");
            verifyBeforeCutover(journal, cancellation);
            // With no previous receipt the backup is the shared migration-original directory,
            // which verifyOriginals requires to be absent.
            Path backup = backup(journal);
            PrimaryLobbyFiles.mkdir(backup);
            // Runs while the journal is still STAGED, so a failed probe leaves a pre-cutover state
            // that recover can roll back without moving any directory.
            probeMoves(journal);
            cancellation.check();
            // CUTOVER is saved before the first rename; from then on recover takes the rollback
            // branch.
            journal = journal.phase(PrimaryLobbyJournalStore.Phase.CUTOVER);
            store.journal(journal);
            checkpoint.reached("cutover");
            for (PrimaryLobbyJournalStore.DirectoryProgress directory : journal.directories()) {
                cancellation.check();
                String name = directory.name();
                // The intent is saved before the move so that rollbackDirectory can tell an
                // unstarted move from a finished one.
                journal = saveStep(journal, directory.step(PrimaryLobbyJournalStore.Step.BACKUP_INTENT));
                checkpoint.reached("before-backup-" + name);
                // A null original digest means there is nothing live to back up.
                if (directory.originalDigest() != null)
                    PrimaryLobbyFiles.move(primary.resolve(name), backup.resolve(name));
                checkpoint.reached("after-backup-" + name);
                journal = saveStep(journal, directory.step(PrimaryLobbyJournalStore.Step.BACKED_UP));
                cancellation.check();
                journal = saveStep(journal, directory.step(PrimaryLobbyJournalStore.Step.INSTALL_INTENT));
                checkpoint.reached("before-install-" + name);
                // Phase and step updates keep the journal id, so staging(journal) still points at
                // the same tree.
                PrimaryLobbyFiles.move(staging(journal).resolve(name), primary.resolve(name));
                checkpoint.reached("after-install-" + name);
                journal = saveStep(journal, directory.step(PrimaryLobbyJournalStore.Step.INSTALLED));
            }

            // All live trees are checked against their staged digests before any receipt changes.
            for (PrimaryLobbyJournalStore.DirectoryProgress directory : journal.directories())
                requireDigest(primary.resolve(directory.name()), directory.candidateDigest(), cancellation);
            cancellation.check();
            journal = journal.phase(PrimaryLobbyJournalStore.Phase.INSTALLED);
            store.journal(journal);
            checkpoint.reached("before-receipt");
            // Written between INSTALLED and COMMITTED; recover accepts either the previous or this
            // receipt in that window.
            store.installed(journal.candidate());
            checkpoint.reached("after-receipt");
            journal = journal.phase(PrimaryLobbyJournalStore.Phase.COMMITTED);
            store.journal(journal);
            checkpoint.reached("committed");
            // The active slot is cleared only after COMMITTED is saved.
            store.clearActive(owner, journal);
            pinReceipts(owner, journal.candidate());
            closePreparation();
            cancellation.check();
            return prepared.candidate();
        });
    }

    /**
     * Two separate lock acquisitions; a failure in commit leaves a STAGED journal that recover
     * rolls back.
     */
    public InstalledLobby install(String selectedReleaseId) throws IOException {
        return commit(stage(selectedReleaseId));
    }

    @FunctionalInterface interface Checkpoint { void reached(String name) throws IOException; }
    /**
     * Receives the owner returned by store.migrate while the installer lock is held.
     */
    @FunctionalInterface private interface Operation<T> { T run(PrimaryLobbyOwnership owner) throws IOException; }
    /**
     * Used for ownership, identity and transaction-state mismatches, as opposed to plain I/O
     * failures.
     */
    public static final class IdentityException extends IOException {
        IdentityException(String message) { super(message); }
        IdentityException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * cleanupFailure is null when cleanup succeeded; otherwise the promotion still stands and only
     * cleanup is pending.
     */
    public record StablePromotion(PrimaryLobbyReceipt receipt, IOException cleanupFailure) { }

    /**
     * Compare-and-set on the stable receipt: it is written only when the prior value equals
     * intent.expected(), and repeating an already applied promotion just forces the stored
     * receipt.
     */
    StablePromotion markStable(StableLobbyWriteIntent intent) throws IOException {
        return exclusively(owner -> {
            PrimaryLobbyReceipt current = receipt(owner, store.installed());
            StableLobbyReceipt candidate = intent.candidate();
            // Only the currently installed receipt, with no transaction in flight, can become
            // stable.
            if (store.index(owner).activeInstallationId() != null
                    || !candidate.installation().equals(current))
                throw new IdentityException("Cannot mark a different primary lobby installation stable");
            StableLobbyReceipt prior = stable(owner);
            if (candidate.equals(prior)) store.forceLastStable();
            else {
                if (!Objects.equals(prior, intent.expected()))
                    throw new IdentityException("Stable lobby receipt changed before promotion");
                checkpoint.reached("before-stable-receipt");
                store.lastStable(candidate);
            }
            try {
                // Cleanup uses its own IoCancellation, so the caller cannot cancel it once the
                // receipt is written.
                retention.reclaim(owner, current, new IoCancellation());
                pinReceipts(owner, current);
                bundleCollection.reclaim(owner.ownerId(), retained, new IoCancellation());
                return new StablePromotion(current, null);
            } catch (IOException cleanupFailure) {
                retentionComplete = false;
                pins.unreadable(RETENTION_OWNER);
                return new StablePromotion(current, cleanupFailure);
            }
        });
    }
    /**
     * Lock-free snapshots of volatile state; they can change as soon as they are returned.
     */
    Set<LobbyReleaseIdentity> retainedReleases() { return retained; }
    boolean retentionComplete() { return retentionComplete; }
    StableLobbyReceipt lastStable() throws IOException { return exclusively(this::stable); }

    /**
     * The receipt call is made only for its owner check, which throws on a mismatch.
     */
    private StableLobbyReceipt stable(PrimaryLobbyOwnership owner) throws IOException {
        StableLobbyReceipt stable = store.lastStable();
        if (stable != null) receipt(owner, stable.installation());
        return stable;
    }

    void recover(PrimaryLobbyOwnership owner, IoCancellation cancellation) throws IOException {
        recover(owner, cancellation, true);
    }

    /**
     * First checks that every receipt is explained by an indexed transaction, then settles the
     * active journal, then optionally reclaims old transactions and bundles before refreshing
     * pins.
     */
    void recover(PrimaryLobbyOwnership owner, IoCancellation cancellation, boolean reclaim)
            throws IOException {
        cancellation.check();
        PrimaryLobbyJournalStore.Journal journal = journal(owner);
        PrimaryLobbyReceipt installed = receipt(owner, store.installed());
        StableLobbyReceipt lastStable = stable(owner);
        PrimaryLobbyTransactionIndex index = store.index(owner);
        // An absent receipt needs no matching transaction, so it starts out recognised.
        boolean installedRecognized = installed == null, stableRecognized = lastStable == null;
        for (UUID id : index.knownInstallationIds()) {
            PrimaryLobbyJournalStore.Journal progress = store.transaction(owner, id).progress();
            // Only the active transaction may be unfinished; any other non-terminal one is an
            // inconsistent state.
            if (!id.equals(index.activeInstallationId()) && !progress.terminal())
                throw new IdentityException("Inactive primary lobby transaction is unfinished");
            // Installed must be the candidate or the previous receipt of some indexed transaction.
            installedRecognized |= progress.candidate().equals(installed) || Objects.equals(progress.previous(), installed);
            // Stable must be the candidate of a COMMITTED transaction.
            stableRecognized |= lastStable != null
                    && progress.phase() == PrimaryLobbyJournalStore.Phase.COMMITTED
                    && progress.candidate().equals(lastStable.installation());
        }
        if (!installedRecognized || !stableRecognized)
            throw new IdentityException("Primary lobby receipt has no matching indexed transaction");

        new PrimaryLobbyLegacyMetadata(root, store).recover(owner, null, cancellation);
        bundles.recover(owner.ownerId(), cancellation);
        new PrimaryLobbyAbandoned(root, store).recover(owner, cancellation);
        cancellation.check();
        // With no journal, or a finished one, there is nothing to move; a finished journal is just
        // released from the active slot.
        if (journal == null || journal.terminal()) {
            if (journal != null) store.clearActive(owner, journal);
        } else if (journal.phase() == PrimaryLobbyJournalStore.Phase.PREPARING
                || journal.phase() == PrimaryLobbyJournalStore.Phase.STAGED) {
            // Before cutover no rename has happened, so the live receipt must still be the
            // previous one and the originals must be intact.
            if (!Objects.equals(journal.previous(), installed))
                throw new IOException("Unexpected receipt before primary lobby cutover");
            verifyOriginals(journal, cancellation);
            // probeMoves runs while the journal is STAGED, so an interrupted probe can leave its
            // renamed directory under primary.
            removeProbe(journal);
            finishRollback(owner, journal);
        } else {
            // Accepted states: the receipt still shows previous, or it shows the candidate with
            // every directory INSTALLED, which is a crash after the receipt write but before
            // COMMITTED.
            if (!Objects.equals(journal.previous(), installed) && (!journal.candidate().equals(installed)
                    || journal.directories().stream().anyMatch(directory ->
                    directory.step() != PrimaryLobbyJournalStore.Step.INSTALLED)))
                throw new IOException("Unexpected primary lobby receipt during cutover");
            // ROLLING_BACK is saved before any move, so an interrupted rollback resumes through
            // this same branch.
            journal = journal.phase(PrimaryLobbyJournalStore.Phase.ROLLING_BACK);
            store.journal(journal);
            // Installed candidate trees are moved aside here rather than deleted.
            Path discarded = transaction(journal).resolve("discarded");
            PrimaryLobbyFiles.mkdir(discarded);
            for (PrimaryLobbyJournalStore.DirectoryProgress directory : journal.directories()) {
                cancellation.check();
                rollbackDirectory(journal, directory, discarded, cancellation);
            }
            // Flushes the directory renames before the receipt is restored, so the receipt never
            // points at contents that may not be on disk yet.
            DurableFiles.forceDirectory(primary);
            DurableFiles.forceDirectory(staging(journal));
            DurableFiles.forceDirectory(backup(journal));
            DurableFiles.forceDirectory(discarded);
            store.installed(journal.previous());
            finishRollback(owner, journal);
            // Updated so that pinReceipts pins the restored receipt and not the rolled-back
            // candidate.
            installed = journal.previous();
        }
        IOException incompleteCleanup = null;
        // With reclaim false, cleanup is skipped but pins are still refreshed.
        if (reclaim) try {
            retention.reclaimInterrupted(owner, cancellation);
            if (lastStable != null) {
                store.forceLastStable();
                retention.reclaim(owner, lastStable.installation(), cancellation);
            }
        } catch (IOException failure) {
            incompleteCleanup = failure;
            Veiled.LOGGER.warn("Primary lobby cleanup is pending", failure);
        }
        // Pins are refreshed even when cleanup failed, so the current receipts stay protected.
        pinReceipts(owner, installed);
        // Bundle collection depends on the retained set that pinReceipts just built, and is
        // skipped once earlier cleanup has failed.
        if (reclaim && incompleteCleanup == null) try {
            bundleCollection.reclaim(owner.ownerId(), retained, cancellation);
        } catch (IOException failure) {
            incompleteCleanup = failure;
            Veiled.LOGGER.warn("Retained lobby bundle collection is pending", failure);
        }
        // Cleanup failures are logged rather than thrown; they only cancel the retentionComplete
        // that pinReceipts set.
        if (incompleteCleanup != null) {
            retentionComplete = false;
            pins.unreadable(RETENTION_OWNER);
        }
    }

    /**
     * Saves the terminal phase before releasing the active slot.
     */
    private void finishRollback(PrimaryLobbyOwnership owner, PrimaryLobbyJournalStore.Journal journal) throws IOException {
        PrimaryLobbyJournalStore.Journal rolledBack = journal.phase(PrimaryLobbyJournalStore.Phase.ROLLED_BACK);
        store.journal(rolledBack);
        store.clearActive(owner, rolledBack);
    }

    /**
     * Returns one directory to its original from whichever of live, staged, backup and discarded
     * currently holds each tree, and throws instead of guessing when the layout is not one of the
     * expected cases. Example: the step is INSTALLED, the original digest is A and the candidate
     * digest is C, live hashes to C, staged and discarded are absent, and backup hashes to A, so
     * live moves to discarded and backup moves to live. A rerun after that first move finds
     * discarded present and live absent, and only restores backup.
     */
    private void rollbackDirectory(PrimaryLobbyJournalStore.Journal journal,
                                   PrimaryLobbyJournalStore.DirectoryProgress directory,
                                   Path discarded, IoCancellation cancellation) throws IOException {
        String name = directory.name();
        Path live = primary.resolve(name), staged = staging(journal).resolve(name),
                backup = backup(journal).resolve(name), aside = discarded.resolve(name);
        String original = directory.originalDigest(), candidate = directory.candidateDigest();
        String liveHash = PrimaryLobbyFiles.treeDigest(live, cancellation),
                backupHash = PrimaryLobbyFiles.treeDigest(backup, cancellation);
        boolean stagedPresent = PrimaryLobbyFiles.exists(staged), asidePresent = PrimaryLobbyFiles.exists(aside);
        if (stagedPresent) requireDigest(staged, candidate, cancellation);
        if (asidePresent) requireDigest(aside, candidate, cancellation);
        // A backup must match the original and cannot exist for a directory that was never
        // touched.
        if (backupHash != null && (!backupHash.equals(original)
                || directory.step() == PrimaryLobbyJournalStore.Step.UNTOUCHED)) throw ambiguous(backup);
        // Before the install intent the candidate must still sit only in staging; a candidate
        // found in both staging and discarded is never valid.
        if ((directory.step().ordinal() < PrimaryLobbyJournalStore.Step.INSTALL_INTENT.ordinal()
                && (!stagedPresent || asidePresent)) || (stagedPresent && asidePresent)) throw ambiguous(live);
        if (!stagedPresent && !asidePresent) {
            // The candidate must be live, and an original must already be in backup before the
            // candidate is moved aside.
            if (!Objects.equals(liveHash, candidate) || (original != null && backupHash == null))
                throw ambiguous(live);
            PrimaryLobbyFiles.move(live, aside);
            checkpoint.reached("after-discard-" + name);
            // Live is now empty, so the restore below finds a free target.
            liveHash = null;
        }
        if (backupHash != null) {
            if (liveHash != null) throw ambiguous(live);
            PrimaryLobbyFiles.move(backup, live);
            checkpoint.reached("after-restore-" + name);
        } else if (!Objects.equals(liveHash, original)) throw ambiguous(live);
    }

    /**
     * Live trees must still equal their originals and no backup may exist yet, since nothing has
     * been moved.
     */
    private void verifyOriginals(PrimaryLobbyJournalStore.Journal journal, IoCancellation cancellation) throws IOException {
        for (PrimaryLobbyJournalStore.DirectoryProgress directory : journal.directories()) {
            requireDigest(primary.resolve(directory.name()), directory.originalDigest(), cancellation);
            requireDigest(backup(journal).resolve(directory.name()), null, cancellation);
        }
    }

    /**
     * Also confirms that staging still holds exactly the digested candidate content before any
     * rename.
     */
    private void verifyBeforeCutover(PrimaryLobbyJournalStore.Journal journal, IoCancellation cancellation) throws IOException {
        verifyOriginals(journal, cancellation);
        for (PrimaryLobbyJournalStore.DirectoryProgress directory : journal.directories())
            requireDigest(staging(journal).resolve(directory.name()), directory.candidateDigest(), cancellation);
    }

    // Checks that live, staging and backup share one filesystem and that a directory rename round-trips.
    private void probeMoves(PrimaryLobbyJournalStore.Journal journal) throws IOException {
        Path origin = transaction(journal).resolve("move-probe"), target = probe(journal);
        // A leftover probe from an earlier attempt makes the state ambiguous, so the install
        // stops.
        if (PrimaryLobbyFiles.exists(origin) || PrimaryLobbyFiles.exists(target)) throw ambiguous(target);
        FileStore fileStore = Files.getFileStore(primary);
        if (!fileStore.equals(Files.getFileStore(staging(journal)))
                || !fileStore.equals(Files.getFileStore(backup(journal))))
            throw new IOException("Primary lobby cutover requires a shared filesystem");
        for (String name : PrimaryLobbyJournalStore.DIRECTORIES) {
            Path live = primary.resolve(name);
            // Checked per directory because a subdirectory can be its own mount point even when
            // primary shares the file store.
            if (PrimaryLobbyFiles.exists(live)
                    && !fileStore.equals(Files.getFileStore(live)))
                throw new IOException("Primary lobby directory is mounted on another filesystem: " + live);
        }
        // The probe moves an empty directory from the transaction tree to primary and back,
        // exercising the same kind of rename the cutover uses.
        PrimaryLobbyFiles.mkdir(origin);
        checkpoint.reached("atomic-move-probe");
        PrimaryLobbyFiles.move(origin, target);
        PrimaryLobbyFiles.move(target, origin);
        Files.delete(origin); DurableFiles.forceDirectory(origin.getParent());
    }

    private void removeProbe(PrimaryLobbyJournalStore.Journal journal) throws IOException {
        Path target = probe(journal);
        // checkDirectories runs before the delete; Files.delete only removes an empty directory.
        if (PrimaryLobbyFiles.exists(target)) {
            PrimaryLobbyFiles.checkDirectories(target);
            Files.delete(target); DurableFiles.forceDirectory(primary);
        }
    }

    /**
     * Named after the journal id, so each transaction has its own probe path under primary.
     */
    private Path probe(PrimaryLobbyJournalStore.Journal journal) {
        return primary.resolve(".veiled-lobby-move-probe-" + journal.id());
    }

    /**
     * Saves the updated journal before returning it, so the on-disk journal always reflects the
     * latest step.
     */
    private PrimaryLobbyJournalStore.Journal saveStep(PrimaryLobbyJournalStore.Journal journal,
                                                      PrimaryLobbyJournalStore.DirectoryProgress directory)
            throws IOException {
        PrimaryLobbyJournalStore.Journal next = journal.directory(directory); store.journal(next); return next;
    }

    /**
     * Per-transaction tree under root holding staging, backup, discarded and staging-plan.json.
     */
    private Path transaction(PrimaryLobbyJournalStore.Journal journal) {
        return root.resolve("transactions").resolve(journal.id().toString());
    }
    private Path staging(PrimaryLobbyJournalStore.Journal journal) {
        return transaction(journal).resolve("staging");
    }
    /**
     * A first installation, with no previous receipt, backs up into root/migration-original rather
     * than into its transaction tree.
     */
    private Path backup(PrimaryLobbyJournalStore.Journal journal) {
        return journal.previous() == null
                ? root.resolve("migration-original")
                : transaction(journal).resolve("backup");
    }

    /**
     * The owner check on the candidate stops a journal left by another save owner from being acted
     * on.
     */
    private PrimaryLobbyJournalStore.Journal journal(PrimaryLobbyOwnership owner) throws IOException {
        PrimaryLobbyJournalStore.Journal journal = store.journal();
        if (journal != null) receipt(owner, journal.candidate());
        return journal;
    }

    /**
     * Null passes through unchecked; otherwise the receipt must belong to this save's owner.
     */
    private PrimaryLobbyReceipt receipt(PrimaryLobbyOwnership owner, PrimaryLobbyReceipt receipt)
            throws IOException {
        if (receipt != null && !owner.ownerId().equals(receipt.saveOwnerId()))
            throw new IdentityException("Primary lobby metadata belongs to a different save owner");
        return receipt;
    }
    /**
     * Pins the installed receipt, the stable installation or the last ready receipt, and both
     * sides of every transaction whose cleanup is not complete, and records them as the retained
     * set.
     */
    private void pinReceipts(PrimaryLobbyOwnership owner, PrimaryLobbyReceipt installed) throws IOException {
        Set<LobbyReleaseIdentity> roots = new HashSet<>();
        retain(roots, installed);
        StableLobbyReceipt stable = stable(owner);
        retain(roots, stable == null ? receipt(owner, store.lastReady()) : stable.installation());
        for (UUID id : store.index(owner).knownInstallationIds()) {
            PrimaryLobbyTransactionRecord record = store.transaction(owner, id);
            if (record.cleanupState() != PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_COMPLETE) {
                retain(roots, record.progress().candidate());
                retain(roots, record.progress().previous());
            }
        }
        Set<SpatialArtifactPins.ArtifactKey> artifacts = new HashSet<>();
        // Pins are keyed by template id and artifact revision, so identities sharing both collapse
        // to one artifact key.
        for (LobbyReleaseIdentity root : roots)
            artifacts.add(new SpatialArtifactPins.ArtifactKey(
                    root.templateId(), root.artifactRevision()));
        pins.retain(RETENTION_OWNER, artifacts, true);
        retained = Set.copyOf(roots);
        retentionComplete = true;
    }

    private static void retain(Set<LobbyReleaseIdentity> roots, PrimaryLobbyReceipt receipt) {
        if (receipt != null) roots.add(receipt.identity());
    }

    /**
     * Releases the preparation and drops every pin under this owner; it takes the monitor but not
     * the file lock.
     */
    @Override public synchronized void close() {
        closePreparation();
        pins.retain(RETENTION_OWNER, Set.of(), true);
        retained = Set.of();
        retentionComplete = false;
    }
    /**
     * Safe to call repeatedly; the claim is closed once and the field cleared.
     */
    private void closePreparation() {
        if (preparation == null) return;
        preparation.claim().close();
        preparation = null;
    }
    /**
     * Holds this object's monitor and an exclusive OS lock on installer.lock for the whole
     * operation; tryLock returns null when another process holds it, and
     * OverlappingFileLockException means this JVM already does.
     */
    private synchronized <T> T exclusively(Operation<T> operation) throws IOException {
        Path lockPath = root.resolve("installer.lock");
        PrimaryLobbyOwnership.require(primary);
        // An existing lock path must pass the regular-file check before it is opened, and the open
        // does not follow symbolic links.
        if (PrimaryLobbyFiles.exists(lockPath)) PrimaryLobbyFiles.checkFile(lockPath);
        try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS); FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IOException("Primary lobby installer is already active");
            // Ownership is read again under the lock, so the enrollment check cannot race with
            // another process.
            PrimaryLobbyOwnership owner = PrimaryLobbyOwnership.require(primary);
            if (owner.enrollment() != PrimaryLobbyOwnership.Enrollment.ENROLLED)
                throw new IdentityException("Primary lobby save is decommissioned");
            return operation.run(store.migrate(owner));
        } catch (OverlappingFileLockException failure) {
            throw new IOException("Primary lobby installer is already active", failure);
        } catch (CancellationException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException failure) {
            // Any other failure leaves pin state unverified, so every pin is marked unreadable
            // until a later successful pinReceipts.
            retentionComplete = false;
            pins.unreadable();
            throw failure;
        }
    }
    /**
     * A null expected digest matches only when treeDigest returns null for the path.
     */
    private static void requireDigest(Path path, String expected, IoCancellation cancellation)
            throws IOException {
        if (!Objects.equals(PrimaryLobbyFiles.treeDigest(path, cancellation), expected)) throw ambiguous(path);
    }
    /**
     * Returned rather than thrown so that callers can write throw ambiguous(path); the message
     * tells the operator to inspect the path by hand.
     */
    private static IOException ambiguous(Path path) {
        return new IOException("Unexpected primary lobby transaction contents; inspect before restarting: " + path);
    }
}
