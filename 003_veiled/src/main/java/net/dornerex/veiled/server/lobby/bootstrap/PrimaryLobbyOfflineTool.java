/*
 * Runs maintenance commands against a stopped save's primary lobby installation. `main` resolves
 * the overworld folder from the save path. `execute` checks the command, takes the save's session
 * lock and then the installer lock without waiting, and only then runs `executeLocked`. Changes
 * follow a two-step protocol: a first call with no digest prints the plan and a review digest.
 * That digest, built from the plan's evidence and the action name, must be passed back unchanged
 * before anything is written. A pending original-terrain restore marker overrides every other
 * command until that restore is resumed with its recorded digest.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.server.assembly.ServerStorageServices;
import net.dornerex.veiled.server.lobby.PublicLobbyConfig;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionStore;
import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public final class PrimaryLobbyOfflineTool {
    private PrimaryLobbyOfflineTool() {
    }

    /**
     * `digest` hashes the evidence `inspect` gathered, and `changes` is empty unless the original
     * terrain backup matched its descriptor. `reviewDigest` mixes the action name into that hash,
     * so a digest printed for one command cannot authorize another. For example, action
     * "decommission-keep-current" and digest d hash the UTF-8 bytes of
     * "decommission-keep-current\nd".
     */
    record Inspection(String digest, List<PrimaryLobbyOfflineRestore.Change> changes, List<String> lines) {
        String reviewDigest(String action) {
            return PrimaryLobbyFiles.digest((action + "\n" + digest).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Accepts exactly two or three arguments: command, save path and an optional reviewed digest.
     * The game's version detection and bootstrap run before any level or dimension type is used.
     * The save path is made absolute and normalized so that the containment check in `execute`
     * compares like with like.
     */
    public static void main(String[] arguments) throws IOException {
        if (arguments.length < 2 || arguments.length > 3) {
            throw new IllegalArgumentException("Pass a command, the stopped save path, and optionally its reviewed plan digest");
        }
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        Path save = Path.of(arguments[1]).toAbsolutePath().normalize();
        Path primary = DimensionType.getStorageFolder(Level.OVERWORLD, save);
        execute(arguments[0], save, primary, arguments.length == 3 ? arguments[2] : null);
    }

    /**
     * Rejects unknown commands before touching any file. `require` fails if the save has no
     * ownership marker, and this happens before any lock file is created. `tryLock` returns null
     * when another process holds a lock. It throws `OverlappingFileLockException` when this JVM
     * already holds it, and both cases become `IOException`. Try-with-resources releases the
     * installer lock before the session lock.
     */
    static void execute(String action, Path save, Path primary, String reviewedDigest) throws IOException {
        if (!List.of("inspect", "verify", "decommission-keep-current", "restore-migration-original",
                "inspect-abandoned", "quarantine-abandoned").contains(action)) {
            throw new IllegalArgumentException("Unknown stopped-save lobby command " + action);
        }
        Path root = PrimaryLobbyOwnership.directory(primary);
        if (!primary.toAbsolutePath().normalize().startsWith(save.toAbsolutePath().normalize())) {
            throw new IOException("Primary dimension is outside the stopped save");
        }
        // Called only so that it throws for an unenrolled save; the result is discarded, and
        // `executeLocked` reads ownership again under the locks.
        PrimaryLobbyOwnership.require(primary);
        Path sessionLock = save.resolve(LevelResource.LOCK_FILE.id());
        Path installerLock = root.resolve("installer.lock");
        // The session lock is taken first, so no game server can open the save while the installer
        // lock is checked.
        try (FileChannel session = lockFile(sessionLock); FileLock saveLock = session.tryLock()) {
            if (saveLock == null) {
                throw new IOException("Primary save is open " + save);
            }
            try (FileChannel installer = lockFile(installerLock); FileLock deploymentLock = installer.tryLock()) {
                if (deploymentLock == null) {
                    throw new IOException("Primary installer is active " + root);
                }
                executeLocked(action, primary, root, reviewedDigest);
            }
        } catch (OverlappingFileLockException failure) {
            throw new IOException("Primary save or installer is open " + save, failure);
        }
    }

    /**
     * Order matters here. A pending restore is handled first, then the abandoned-installation
     * commands, then plan display. After that the reviewed digest is compared with a freshly
     * computed plan, so anything that changed on disk since review makes the call fail as stale.
     * Recovery runs before either decommissioning or restoring. A restore marker is ignored here
     * when the owner is no longer enrolled.
     */
    private static void executeLocked(String action, Path primary, Path root, String reviewedDigest) throws IOException {
        PrimaryLobbyJournalStore store = new PrimaryLobbyJournalStore(root);
        PrimaryLobbyOwnership owner = PrimaryLobbyOwnership.require(primary);
        Path marker = PrimaryLobbyOfflineRestore.marker(root);
        boolean restoring = action.equals("restore-migration-original");
        if (PrimaryLobbyFiles.exists(marker) && owner.enrollment() == PrimaryLobbyOwnership.Enrollment.ENROLLED) {
            PrimaryLobbyOfflineRestore.Intent intent = PrimaryLobbyJournalStore.read(marker, PrimaryLobbyOfflineRestore.Intent.class);
            if (!intent.ownerId().equals(owner.ownerId())) {
                throw new IOException("Foreign original terrain restore intent");
            }
            if (action.equals("inspect") || action.equals("verify")) {
                System.out.println("Original terrain restore is pending: " + intent);
                return;
            }
            // While a restore is pending, decommission and the abandoned commands fail too. Only
            // the restore command with exactly the intent's recorded digest proceeds.
            if (!restoring || !intent.reviewedDigest().equals(reviewedDigest)) {
                throw new IOException("Resume original terrain restore using plan digest " + intent.reviewedDigest());
            }
            PrimaryLobbyOfflineRestore.execute(primary, owner, intent);
            return;
        }
        if (action.equals("inspect-abandoned") || action.equals("quarantine-abandoned")) {
            abandon(action, primary, root, store, owner, reviewedDigest);
            return;
        }
        boolean verify = action.equals("verify");
        Inspection plan = inspect(primary, root, store, owner, verify);
        if (action.equals("inspect") || action.equals("verify")) {
            plan.lines().forEach(System.out::println);
            return;
        }
        // This is the first step of the protocol: it prints the plan and its digest and writes
        // nothing. A restore with no verified changes fails here already, so no useless digest is
        // issued.
        if (reviewedDigest == null) {
            if (restoring && plan.changes().isEmpty()) {
                throw new IOException("Missing verifiable first-install terrain descriptor");
            }
            plan.lines().forEach(System.out::println);
            System.out.println("Reviewed plan digest for " + action + ": " + plan.reviewDigest(action));
            return;
        }
        // Checked only once a digest is supplied, so a decommissioned save can still print plans
        // but never act on them.
        if (owner.enrollment() != PrimaryLobbyOwnership.Enrollment.ENROLLED) {
            throw new IOException("Save already decommissioned");
        }
        if (!plan.reviewDigest(action).equals(reviewedDigest)) {
            throw new IOException("Stopped-save plan is stale");
        }
        if (restoring && plan.changes().isEmpty()) {
            throw new IOException("Missing verifiable first-install terrain descriptor");
        }
        // `reclaim` is false, so recovery runs without reclaiming abandoned installations. The
        // returned ownership reflects `store.migrate`, so the layout may have changed from
        // `owner`.
        PrimaryLobbyOwnership indexed = recoverInstallation(
                primary, store, owner, new IoCancellation(), false);
        // Decommissioning only rewrites owner.json. `decommissioned()` keeps the layout and index
        // ids, and terrain is left as it is.
        if (!restoring) {
            PrimaryLobbyJournalStore.write(root.resolve("owner.json"),
                    PrimaryLobbyOwnership.class, indexed.decommissioned());
            return;
        }
        // Each directory is passed to `PrimaryLobbyOfflineRestore.require` with its planned
        // current digest before the marker exists. A failure here therefore leaves no pending
        // restore behind.
        for (PrimaryLobbyOfflineRestore.Change change : plan.changes()) {
            PrimaryLobbyOfflineRestore.require(primary.resolve(change.directory()), change.currentDigest());
        }
        // The intent gets a fresh random id and stores the reviewed digest with the planned
        // changes. It is written to the marker before the restore starts, so an interrupted run
        // leaves the marker behind. The first branch above then accepts only a resume with that
        // same digest.
        PrimaryLobbyOfflineRestore.Intent restore = new PrimaryLobbyOfflineRestore.Intent(
                owner.ownerId(), UUID.randomUUID(), reviewedDigest, plan.changes());
        PrimaryLobbyJournalStore.write(marker, PrimaryLobbyOfflineRestore.Intent.class, restore);
        PrimaryLobbyOfflineRestore.execute(primary, indexed, restore);
    }

    /**
     * Serves the two abandoned-installation commands, which are reached only when no restore is
     * pending. Their review digests come from `PrimaryLobbyAbandoned` and
     * `PrimaryLobbyLegacyMetadata` plans, not from `Inspection`.
     */
    private static void abandon(
            String action, Path primary, Path root, PrimaryLobbyJournalStore store,
            PrimaryLobbyOwnership owner, String reviewedDigest) throws IOException {
        if (owner.enrollment() != PrimaryLobbyOwnership.Enrollment.ENROLLED) {
            throw new IOException("Save already decommissioned");
        }
        IoCancellation cancellation = new IoCancellation();
        PrimaryLobbyLegacyMetadata metadata = new PrimaryLobbyLegacyMetadata(root, store);
        // A quarantine digest prefixed "metadata:" selects legacy-metadata archiving. That path
        // skips installation recovery and is refused for the legacy layout, where `indexId` is
        // null.
        if (action.equals("quarantine-abandoned") && reviewedDigest != null
                && reviewedDigest.startsWith("metadata:")) {
            if (owner.indexId() == null) {
                throw new IOException("Legacy lobby metadata review is stale. Run inspect-abandoned.");
            }
            System.out.println("Archived legacy lobby metadata at "
                    + metadata.quarantine(owner, reviewedDigest, cancellation));
            return;
        }
        // Recovery here runs with `reclaim` true, and the plans are computed against the recovered
        // ownership.
        PrimaryLobbyOwnership indexed = recoverInstallation(primary, store, owner, cancellation, true);
        PrimaryLobbyAbandoned abandoned = new PrimaryLobbyAbandoned(root, store);
        List<PrimaryLobbyAbandoned.Plan> plans = abandoned.inspect(indexed, cancellation);
        // Inspection prints the index size and revision, then each installation plan with its
        // payload digests. It then prints each legacy metadata file's length, SHA-256 and review
        // digest, which a later call can pass back.
        if (action.equals("inspect-abandoned")) {
            PrimaryLobbyTransactionIndex index = store.index(indexed);
            System.out.println("Deployment index has " + index.knownInstallationIds().size()
                    + " installations at revision " + index.revision());
            for (PrimaryLobbyAbandoned.Plan plan : plans) {
                System.out.println("Installation " + plan.installation() + " review digest " + plan.digest());
                plan.payloads().forEach(payload ->
                        System.out.println("  " + payload.name() + " " + payload.digest()));
            }
            for (PrimaryLobbyLegacyMetadata.Plan plan : metadata.inspect(index, cancellation)) {
                PrimaryLobbyLegacyMetadata.Evidence evidence = plan.evidence();
                System.out.println("Legacy metadata " + evidence.basename() + " ("
                        + evidence.length() + " bytes, SHA-256 " + evidence.sha256()
                        + ") review digest " + plan.reviewDigest());
            }
            return;
        }
        // Quarantine acts only on the plan whose digest equals the reviewed one. A null or
        // outdated digest matches nothing and throws.
        PrimaryLobbyAbandoned.Plan plan = plans.stream()
                .filter(candidate -> candidate.digest().equals(reviewedDigest)).findFirst()
                .orElseThrow(() -> new IOException("Stopped-save reclamation plan is missing or stale. Run inspect-abandoned."));
        abandoned.quarantine(indexed, plan, cancellation);
    }

    /**
     * Migrates the ownership record through the store, then runs the installer's recovery and
     * closes the installer. It returns the migrated ownership that callers then write or plan
     * against.
     */
    private static PrimaryLobbyOwnership recoverInstallation(
            Path primary, PrimaryLobbyJournalStore store, PrimaryLobbyOwnership owner,
            IoCancellation cancellation, boolean reclaim) throws IOException {
        PrimaryLobbyOwnership migrated = store.migrate(owner);
        PrimaryLobbyOwnership indexed = migrated;
        ServerStorageServices.Paths paths = ServerStorageServices.standalonePaths(Path.of(""));
        try (PrimaryLobbyInstaller installer = new PrimaryLobbyInstaller(
                primary, null, paths.worldRoot(), new SpatialArtifactPins())) {
            installer.recover(indexed, cancellation, reclaim);
        }
        return migrated;
    }

    /**
     * Builds the report lines and the evidence behind the plan digest. Every receipt, journal and
     * history record must belong to this owner. The first-install journal selects the original
     * terrain, and each tracked directory is compared with its backup under migration-original.
     * With `verify`, receipts' bundles are also checked, and a backup mismatch throws instead of
     * only being reported.
     */
    static Inspection inspect(
            Path primary, Path root, PrimaryLobbyJournalStore store,
            PrimaryLobbyOwnership owner, boolean verify) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<String> evidence = new ArrayList<>();
        HashSet<String> known = new HashSet<>();
        PrimaryLobbyReceipt installed = store.installed();
        PrimaryLobbyReceipt legacy = store.lastReady();
        StableLobbyReceipt stable = store.lastStable();
        // The three receipts are checked together, and any that are absent are skipped.
        for (PrimaryLobbyReceipt receipt : new PrimaryLobbyReceipt[] {
                installed, legacy, stable == null ? null : stable.installation()}) {
            if (receipt == null) {
                continue;
            }
            if (!receipt.saveOwnerId().equals(owner.ownerId())) {
                throw new IOException("Foreign primary lobby receipt");
            }
            // Verification opens each receipt's retained bundle, passes a callback that does
            // nothing, and checks the bundle for installation.
            if (verify) {
                RetainedLobbyBundleStore bundles = new RetainedLobbyBundleStore(
                        root, root, new SpatialArtifactPins(), name -> {
                        });
                try (RetainedLobbyBundleStore.Acquired acquired = bundles.open(
                        owner.ownerId(), receipt.identity(), new IoCancellation())) {
                    acquired.bundle().verifyForInstallation(new IoCancellation());
                }
            }
        }
        lines.add("Owner: " + owner);
        lines.add("Installed: " + installed);
        lines.add("Last stable: " + stable);
        lines.add("Legacy ready: " + legacy);
        // A selection that cannot be read is reported in the output rather than thrown. Its
        // message then also becomes part of the evidence and the digest.
        Path properties = ServerStorageServices.standalonePaths(Path.of("")).worldConfigPath();
        try {
            PublicLobbyConfig selection = new LobbySelectionStore(properties).readConfig();
            lines.add("Selected: " + selection.release() + " ("
                    + (selection.selectionDocument().isPresent()
                    ? properties.resolveSibling("lobby-selection.json") : properties) + ")");
        } catch (IOException failure) {
            lines.add("Selection unreadable: " + failure.getMessage());
        }
        PrimaryLobbyJournalStore.Journal first = null;
        // The legacy layout keeps a single journal, while the indexed layout lists transactions
        // from the index and then from history. In both layouts each id found is recorded as
        // known.
        if (owner.indexId() == null) {
            PrimaryLobbyJournalStore.Journal journal = store.legacyJournal();
            lines.add("Legacy journal: " + journal);
            if (originalWorld(journal)) {
                first = journal;
            }
            if (journal != null) {
                known.add(journal.id().toString());
            }
        } else {
            PrimaryLobbyTransactionIndex index = store.index(owner);
            lines.add("Deployment index: " + index);
            for (UUID id : index.knownInstallationIds()) {
                PrimaryLobbyTransactionRecord record = store.transaction(owner, id);
                known.add(id.toString());
                lines.add("Transaction: " + record);
                // When several journals qualify as the original installation, the last one seen
                // wins, and history is read after the index.
                if (originalWorld(record.progress())) {
                    first = record.progress();
                }
            }
            Path history = root.resolve("history");
            PrimaryLobbyFiles.checkDirectories(history);
            if (PrimaryLobbyFiles.exists(history)) {
                try (Stream<Path> paths = Files.list(history)) {
                    // Entries are sorted so that the output and digest do not depend on listing
                    // order. Each history file must be named by its own progress id plus ".json".
                    for (Path path : paths.sorted().toList()) {
                        PrimaryLobbyTransactionRecord record = PrimaryLobbyJournalStore.read(path, PrimaryLobbyTransactionRecord.class);
                        if (!record.saveOwnerId().equals(owner.ownerId())
                                || !path.getFileName().toString().equals(record.progress().id() + ".json")) {
                            throw new IOException("Foreign deployment history " + path);
                        }
                        known.add(record.progress().id().toString());
                        if (originalWorld(record.progress())) {
                            first = record.progress();
                        }
                    }
                }
            }
        }
        Path transactions = root.resolve("transactions");
        PrimaryLobbyFiles.checkDirectories(transactions);
        if (PrimaryLobbyFiles.exists(transactions)) {
            try (Stream<Path> entries = Files.list(transactions)) {
                // Entries under transactions whose names are not exactly a known id string are
                // reported as unclassified, in sorted order.
                entries.map(path -> path.getFileName().toString()).filter(name -> !known.contains(name))
                        .sorted().forEach(name -> lines.add("Unclassified transaction data: " + name));
            }
        }
        // The evidence copies the lines gathered so far. Lines added later are not hashed, but the
        // directory digests that produce them are.
        evidence.addAll(lines);
        if (first != null) {
            evidence.add(first.toString());
        }
        ArrayList<PrimaryLobbyOfflineRestore.Change> changes = new ArrayList<>();
        boolean originalVerified = first != null;
        // Each tracked directory contributes "name=current:original" to the evidence. Changes are
        // collected only when a first-install journal exists.
        for (String name : PrimaryLobbyJournalStore.DIRECTORIES) {
            String current = PrimaryLobbyFiles.treeDigest(primary.resolve(name));
            String original = PrimaryLobbyFiles.treeDigest(root.resolve("migration-original").resolve(name));
            evidence.add(name + "=" + current + ":" + original);
            if (first != null) {
                PrimaryLobbyJournalStore.DirectoryProgress expected = first.directories().stream()
                        .filter(directory -> name.equals(directory.name())).findFirst().orElseThrow();
                if (!Objects.equals(expected.originalDigest(), original)) {
                    if (verify) {
                        throw new IOException("Original terrain backup failed verification: " + name);
                    }
                    originalVerified = false;
                    lines.add("Original terrain does not match the installation descriptor: " + name);
                }
                changes.add(new PrimaryLobbyOfflineRestore.Change(name, current, original));
            }
        }
        if (first == null) {
            lines.add("Original terrain restore is unavailable. The first installation descriptor is missing.");
        } else if (originalVerified) {
            lines.add("Original terrain restore: " + changes);
        }
        lines.add("Terrain restore covers region, entities and poi. The save metadata and player data are preserved.");
        // Without verified originals the changes list is empty. A restore is then refused both
        // when the digest is printed and when it is applied.
        return new Inspection(PrimaryLobbyFiles.digest(
                String.join("\n", evidence).getBytes(StandardCharsets.UTF_8)),
                originalVerified ? List.copyOf(changes) : List.of(), List.copyOf(lines));
    }

    /**
     * The original installation is a committed journal with no previous one. Null is accepted and
     * yields false.
     */
    private static boolean originalWorld(PrimaryLobbyJournalStore.Journal journal) {
        return journal != null && journal.previous() == null
                && journal.phase() == PrimaryLobbyJournalStore.Phase.COMMITTED;
    }

    /**
     * An existing lock path must pass `checkFile`, and a missing one is created. Symbolic links
     * are not followed.
     */
    private static FileChannel lockFile(Path path) throws IOException {
        if (PrimaryLobbyFiles.exists(path)) {
            PrimaryLobbyFiles.checkFile(path);
        }
        return FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS);
    }
}
