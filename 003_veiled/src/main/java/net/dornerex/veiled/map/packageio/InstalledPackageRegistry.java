/*
 * Keeps installed map packages in a directory named by archive hash, with sibling directories for
 * JSON receipts, per-hash lock files and provenance records. `commit` validates a staged tree,
 * moves it atomically into place and then writes its receipt. `acquire` reads that receipt, pins
 * the hash's lock file, validates the tree and hands out reference-counted `Lease` objects; their
 * counts in `leases` make `remove` refuse a package in use. Repairs are journaled:
 * `repairValidated` records the swap, `completeRepair` performs it, and `reconcileRepair` replays
 * a leftover journal before receipts are read. The `leases` map and every `RetainedPin` count are
 * guarded by the registry's monitor.
 */
package net.dornerex.veiled.map.packageio;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.hosting.catalogue.json.VersionedCatalogueJson;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;
import net.dornerex.veiled.map.model.MapDefinition;

public final class InstalledPackageRegistry {
    /**
     * `packages` is absolute and normalized, so prefix and name-count checks against it compare
     * like with like; `receipts` is its sibling.
     */
    private final Path packages, receipts;
    /**
     * Archive hash to the number of open `Lease` objects for it. An entry is removed when its
     * count drops to zero, so `containsKey` alone means "in use".
     */
    private final Map<String, Integer> leases = new HashMap<>();

    public InstalledPackageRegistry(Path packages) {
        this.packages = packages.toAbsolutePath().normalize();
        // For example, packages `/data/maps` gives receipts `/data/maps-receipts`, locks
        // `/data/maps-locks` and provenance `/data/maps-provenance`.
        this.receipts = this.packages.resolveSibling(this.packages.getFileName() + "-receipts");
    }

    public Lease acquire(InstalledMapSelection selection, MapCompatibility expected) throws IOException {
        // Any pending repair for this hash is finished first, so the receipt read next reflects
        // the completed swap.
        reconcileRepair(selection.archiveSha256());
        Path receipt = receipts.resolve(selection.archiveSha256() + ".json");
        MapRelease stored = VersionedCatalogueJson.decodeRelease(StrictJson.read(receipt, 128 * 1024));
        // The receipt must describe exactly the requested selection, not just share its hash.
        if (!stored.selection().equals(selection)) throw new IOException("Installed receipt identity mismatch");
        Path root = packages.resolve(selection.archiveSha256());
        // The pin is taken before validation and, on success, is held until the last `Lease`
        // sharing it closes.
        AutoCloseable pin = PackageSourceLocks.acquire(lockPath(selection.archiveSha256()));
        try {
            MapDefinition definition = MapPackageValidator.validate(root, stored, expected);
            // The use count is only raised after validation succeeds, so a failed acquire never
            // blocks `remove`.
            synchronized (this) { leases.merge(selection.archiveSha256(), 1, Integer::sum); }
            return new Lease(stored, definition, root, new RetainedPin(pin));
        } catch (IOException | RuntimeException failure) {
            // On failure the pin is released, and any close error is attached to the original
            // failure instead of replacing it.
            try { pin.close(); } catch (Exception closeFailure) { failure.addSuppressed(closeFailure); }
            throw failure;
        }
    }

    public void commit(Path staging, MapRelease release, MapCompatibility expected) throws IOException {
        // The hash's lock is held for the whole validate, move and receipt sequence.
        try (Closeable pin = PackageSourceLocks.acquire(lockPath(release.selection().archiveSha256()))) {
            commitPinned(staging, release, expected);
        }
    }

    private void commitPinned(Path staging, MapRelease release, MapCompatibility expected) throws IOException {
        // Staging is validated before any directory is created or moved.
        MapPackageValidator.validate(staging, release, expected);
        DurableFiles.createDirectories(packages);
        DurableFiles.createDirectories(receipts);
        String hash = release.selection().archiveSha256();
        Path target = packages.resolve(hash);
        // The same hash is already installed: the existing tree is revalidated and kept, and the
        // duplicate staging is discarded rather than overwriting it.
        if (Files.exists(target)) {
            MapPackageValidator.validate(target, release, expected);
            FileTreeOps.deleteTree(staging);
        } else {
            // The staged tree is flushed before the atomic rename, and the parent directory is
            // flushed after it, so the rename is durable. The receipt is written last in both
            // branches.
            DurableFiles.forceTree(staging);
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            DurableFiles.forceDirectory(packages);
        }
        writeReceipt(release);
    }

    private void writeReceipt(MapRelease release) throws IOException {
        DurableFiles.createDirectories(receipts);
        String hash = release.selection().archiveSha256();
        // The temp name ends in `.part`, so the 64-hex `.json` filter in `installed` never picks
        // it up.
        Path tmp = Files.createTempFile(receipts, hash + "-", ".part");
        try {
            Files.writeString(tmp, StrictJson.GSON.toJson(VersionedCatalogueJson.releaseJson(release)));
            DurableFiles.replace(tmp, receipts.resolve(hash + ".json"));
        } finally {
            // After a successful `replace` the temp file is gone and this does nothing; on failure
            // it removes the partial file.
            Files.deleteIfExists(tmp);
        }
    }

    public List<MapRelease> installed() throws IOException {
        reconcileRepairs();
        // A missing receipts directory means nothing is installed, not an error.
        if (!Files.isDirectory(receipts)) return List.of();
        ArrayList<MapRelease> result = new ArrayList<>();
        try (Stream<Path> stream = Files.list(receipts)) {
            // Only names made of exactly 64 lowercase hex characters plus `.json` are taken. This
            // excludes repair journals, temp files and the quarantine directory. Sorting makes the
            // order deterministic.
            for (Path path : stream.filter(p -> p.getFileName().toString().matches("[a-f0-9]{64}\\.json")).sorted()
                    .toList()) {
                try {
                    MapRelease release = VersionedCatalogueJson.decodeRelease(StrictJson.read(path, 128 * 1024));
                    String expected = release.selection().archiveSha256() + ".json";
                    // The file name must match the hash inside the receipt, so a receipt copied
                    // under another name is rejected.
                    if (!path.getFileName().toString().equals(expected)) throw new IOException("Receipt filename mismatch");
                    result.add(release);
                } catch (IOException | RuntimeException ex) {
                    try {
                        Path quarantine = receipts.resolve("quarantine");
                        DurableFiles.createDirectories(quarantine);
                        Files.move(path,
                                quarantine.resolve(path.getFileName() + "-" + UUID.randomUUID()),
                                StandardCopyOption.ATOMIC_MOVE);
                        DurableFiles.forceDirectory(receipts);
                        DurableFiles.forceDirectory(quarantine);
                    } catch (IOException quarantineFailure) {
                        ex.addSuppressed(quarantineFailure);
                    }
                    Veiled.LOGGER.error("An invalid installed-package receipt was excluded", ex);
                }
            }
        }
        // Callers get an unmodifiable list.
        return List.copyOf(result);
    }

    public void remove(String hash) throws IOException {
        PackagePaths.requireHash(hash);
        synchronized (this) {
            // Only leases opened through this registry instance are seen here.
            if (leases.containsKey(hash)) throw new IOException("Package is in use");
        }
        try (FileChannel exclusive = PackageSourceLocks.exclusive(lockPath(hash))) {
            // The receipt is deleted before the tree, so an interruption leaves an unlisted tree
            // rather than a listed package with no files.
            Files.deleteIfExists(receipts.resolve(hash + ".json"));
            if (Files.isDirectory(receipts)) DurableFiles.forceDirectory(receipts);
            FileTreeOps.deleteTree(packages.resolve(hash));
        }
    }

    private Path lockPath(String hash) {
        // For example, packages `/data/maps` and hash `h` give `/data/maps-locks/h.lock`.
        return packages.resolveSibling(packages.getFileName() + "-locks").resolve(hash + ".lock");
    }

    public PackageProvenance provenance(MapRelease release) throws IOException {
        Path path = provenancePath(release);
        // Returns null when no provenance was ever recorded. A record whose selection or release
        // id differs from the given release throws instead.
        if (!Files.exists(path)) return null;
        PackageProvenance provenance = StrictJson.decode(StrictJson.read(path, 4 * 1024),
                PackageProvenance.class);
        if (!provenance.selection().equals(release.selection())
                || !provenance.releaseId().equals(release.releaseId())) {
            throw new IOException("Provenance identity mismatch");
        }
        return provenance;
    }

    public void rememberProvenance(MapFamily family, MapRelease release) throws IOException {
        // The release must be one of the family's versions before the family key is recorded for
        // it.
        if (family.releases().stream().noneMatch((version) -> version.release().equals(release))) {
            throw new IOException("Release is not in the asserted family");
        }
        PackageProvenance next = new PackageProvenance(1, family.key(), release.selection(),
                release.releaseId());
        Path path = provenancePath(release);
        DurableFiles.createDirectories(path.getParent());
        // An exclusive lock on `<hash>.json.lock` beside the record serializes the read, compare
        // and write. The first record written wins; an identical one is a no-op and a different
        // one throws.
        try (FileChannel file = PackageSourceLocks.exclusive(
                path.resolveSibling(path.getFileName() + ".lock"))) {
            PackageProvenance previous = provenance(release);
            if (previous != null) {
                if (!previous.equals(next)) throw new IOException("Conflicting installed provenance");
                return;
            }
            Path temporary = Files.createTempFile(path.getParent(), ".provenance-", ".part");
            try {
                Files.writeString(temporary, StrictJson.GSON.toJson(next));
                DurableFiles.replace(temporary, path);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
    }

    private Path provenancePath(MapRelease release) {
        return packages.resolveSibling(packages.getFileName() + "-provenance")
                .resolve(release.selection().archiveSha256() + ".json");
    }

    /**
     * `staging` is stored relative to `packages`, and `quarantine` is the name the previous final
     * tree is moved to while being replaced. `schema` 2 is current; `reconcileRepair` also reads
     * 1.
     */
    private record RepairJournal(int schema, MapRelease release, String staging, String quarantine) {
    }

    private Path journal(String hash) {
        return receipts.resolve(hash + ".repair.json");
    }

    public void repairValidated(PreparedPackage prepared, MapRelease release, MapCompatibility expected)
            throws IOException {
        if (!prepared.release().equals(release)) throw new IOException("Repair descriptor mismatch");
        MapPackageValidator.validate(prepared.root(), release, expected);
        String hash = release.selection().archiveSha256();
        try (FileChannel lock = PackageSourceLocks.exclusive(lockPath(hash))) {
            if (Files.exists(journal(hash))) throw new IOException("Repair requires reconciliation");
            Path source = prepared.root().toAbsolutePath().normalize();
            // The source must sit exactly two levels below `packages`. For example, `/data/maps`
            // has 3 path names, so `/data/maps/a/b` with 5 is accepted, while `/data/maps/a` or
            // `/data/elsewhere/a/b` is rejected.
            if (!source.startsWith(packages) || source.getNameCount() != packages.getNameCount() + 2) {
                throw new IOException("Foreign repair staging");
            }
            String stagingName = RepairJournalPaths.canonicalStaging(
                    PackagePaths.relative(packages, source));
            RepairJournal record = new RepairJournal(2, release, stagingName,
                    ".repair-" + hash + "-" + UUID.randomUUID());
            DurableFiles.createDirectories(receipts);
            // The journal content is written to a temp file first. The work tree is flushed and
            // `transfer` runs, and only then is the journal published, so a journal never points
            // at an untransferred staging.
            Path temporary = Files.createTempFile(receipts, ".repair-", ".part");
            try {
                Files.writeString(temporary, StrictJson.GSON.toJson(record));
                DurableFiles.forceTree(prepared.work());
                prepared.transfer();
                DurableFiles.replace(temporary, journal(hash));
            } finally {
                Files.deleteIfExists(temporary);
            }
            // Completion runs under the same exclusive lock that guarded the journal write.
            completeRepair(record, expected);
        }
    }

    public void reconcileRepairs() throws IOException {
        if (!Files.isDirectory(receipts)) return;
        try (Stream<Path> stream = Files.list(receipts)) {
            List<Path> journals = stream
                    .filter(path -> path.getFileName().toString().matches("[a-f0-9]{64}\\.repair\\.json"))
                    .limit(65).toList();
            if (journals.size() > 64) throw new IOException("Repair journal count limit");
            for (Path journal : journals) {
                reconcileRepair(journal.getFileName().toString().substring(0, 64));
            }
        }
    }

    private void reconcileRepair(String hash) throws IOException {
        Path journal = journal(hash);
        // This cheap check runs without the lock; it is repeated under the lock because another
        // caller may have finished the repair in between.
        if (!Files.exists(journal)) return;
        try (FileChannel lock = PackageSourceLocks.exclusive(lockPath(hash))) {
            if (!Files.exists(journal)) return;
            JsonObject object = StrictJson.read(journal, 256 * 1024);
            // The field set must match exactly; extra or missing keys reject the journal.
            if (!object.keySet().equals(Set.of("schema", "release", "staging", "quarantine"))) {
                throw new IOException("Invalid repair journal fields");
            }
            long schema = StrictJson.integer(object, "schema");
            if (schema != 1 && schema != 2) throw new IOException("Unsupported repair journal");
            RepairJournal raw = StrictJson.GSON.fromJson(object, RepairJournal.class);
            // The journal must belong to the hash in its own file name.
            if (raw == null || raw.release() == null
                    || !raw.release().selection().archiveSha256().equals(hash)) {
                throw new IOException("Invalid repair journal identity");
            }
            // Paths are normalized to the schema 2 form; `schema` is cast only after it has been
            // limited to 1 or 2.
            RepairJournal record = new RepairJournal(2, raw.release(),
                    RepairJournalPaths.readStaging((int) schema, raw.staging()),
                    RepairJournalPaths.quarantine(raw.quarantine(), hash));
            MapCompatibility expected = HostCompatibility.current(
                    record.release().compatibility().requiredStemIds());
            // When normalization changed the record (for example a schema 1 journal), the on-disk
            // state is checked first, and only then is the journal rewritten in the current form
            // before completing.
            if (!record.equals(raw)) {
                validateRecoverable(record, expected);
                Path tmp = Files.createTempFile(receipts, ".repair-", ".part");
                try {
                    Files.writeString(tmp, StrictJson.GSON.toJson(record));
                    DurableFiles.replace(tmp, journal);
                } finally {
                    Files.deleteIfExists(tmp);
                }
            }
            completeRepair(record, expected);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid repair journal", invalid);
        }
    }

    /**
     * Checks the same preconditions as `completeRepair` without moving anything. If staging exists
     * it must be valid, and the final and quarantine trees must not both exist; if staging is
     * absent, the final tree must already be valid.
     */
    private void validateRecoverable(RepairJournal record, MapCompatibility expected)
            throws IOException {
        Path privateRoot = ownedPackageRoot();
        Path staging = resolveOwnedRepairPath(privateRoot, record.staging());
        Path quarantine = resolveOwnedRepairPath(privateRoot, record.quarantine());
        Path final_ = resolveOwnedRepairPath(privateRoot, record.release().selection().archiveSha256());
        if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
            MapPackageValidator.validate(staging, record.release(), expected);
            if (Files.exists(final_, LinkOption.NOFOLLOW_LINKS)
                    && Files.exists(quarantine, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Ambiguous repair quarantine");
            }
        } else {
            MapPackageValidator.validate(final_, record.release(), expected);
        }
    }

    private Path ownedPackageRoot() throws IOException {
        // A symlinked root is refused, and the real path is returned so later prefix checks
        // compare resolved paths.
        if (Files.isSymbolicLink(packages)) throw new IOException("Symlink in package root");
        return packages.toRealPath();
    }

    // Resolves a journal path under the package root, rejecting escapes and symlinked segments.
    private static Path resolveOwnedRepairPath(Path privateRoot, String portable) throws IOException {
        Path result = PackagePaths.resolve(privateRoot, portable);
        // Resolving to the root itself is also rejected, so a journal can never name the whole
        // package directory.
        if (!result.startsWith(privateRoot) || result.equals(privateRoot)) {
            throw new IOException("Repair path escaped owned storage");
        }
        Path cursor = privateRoot;
        for (String segment : portable.split("/")) {
            cursor = cursor.resolve(segment);
            // Segments that do not exist yet are not symlinks, so paths still to be created pass
            // this check.
            if (Files.isSymbolicLink(cursor)) throw new IOException("Symlink in repair path");
        }
        return result;
    }

    private void completeRepair(RepairJournal record, MapCompatibility expected) throws IOException {
        String hash = record.release().selection().archiveSha256();
        Path privateRoot = ownedPackageRoot();
        Path staging = resolveOwnedRepairPath(privateRoot, record.staging());
        Path quarantine = resolveOwnedRepairPath(privateRoot, record.quarantine());
        Path final_ = resolveOwnedRepairPath(privateRoot, hash);
        // When staging is present the swap has not happened yet: the old final tree is moved to
        // quarantine, then staging becomes final, with the directory flushed after each rename. If
        // an earlier run already moved staging, this block is skipped and completion resumes
        // below.
        if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
            MapPackageValidator.validate(staging, record.release(), expected);
            if (Files.exists(final_, LinkOption.NOFOLLOW_LINKS)) {
                // The old final and the quarantine both existing leaves it unclear which tree to
                // keep, so the repair stops rather than overwrite either.
                if (Files.exists(quarantine, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Ambiguous repair quarantine");
                }
                Files.move(final_, quarantine, StandardCopyOption.ATOMIC_MOVE);
                DurableFiles.forceDirectory(privateRoot);
            }
            Files.move(staging, final_, StandardCopyOption.ATOMIC_MOVE);
            DurableFiles.forceDirectory(privateRoot);
        }
        MapPackageValidator.validate(final_, record.release(), expected);
        writeReceipt(record.release());
        // Cleanup happens only after the new final tree is valid and its receipt is written. The
        // staging's parent is removed because staging sits two levels below the package root.
        FileTreeOps.deleteTree(quarantine);
        FileTreeOps.deleteTree(staging.getParent());
        // The journal is deleted last, so an interruption before this point replays completion on
        // the next reconcile.
        Files.delete(journal(hash));
        DurableFiles.forceDirectory(receipts);
        DurableFiles.forceDirectory(privateRoot);
    }

    /**
     * One lock handle shared by a `Lease` and every lease made from it by `retain`. `users` counts
     * the open ones, and the handle is closed when it reaches zero; it is mutated only under the
     * registry's monitor.
     */
    private static final class RetainedPin {
        final AutoCloseable pin;
        int users = 1;

        RetainedPin(AutoCloseable pin) {
            this.pin = pin;
        }
    }

    /**
     * Each `Lease` has its own `closed` flag, so closing one retained copy does not invalidate the
     * others sharing the same pin.
     */
    public final class Lease implements AutoCloseable {
        private final MapRelease release;
        private final MapDefinition definition;
        private final Path root;
        private final RetainedPin pin;
        private boolean closed;

        private Lease(MapRelease release, MapDefinition definition, Path root, RetainedPin pin) {
            this.release = release;
            this.definition = definition;
            this.root = root;
            this.pin = pin;
        }

        public InstalledMapSelection selection() {
            return release.selection();
        }

        public MapRelease release() {
            return release;
        }

        public MapDefinition definition() {
            return definition;
        }

        /**
         * Both the shared pin count and the registry's per-hash count go up, keeping `remove`
         * blocked until this copy is also closed.
         */
        public Lease retain() {
            synchronized (InstalledPackageRegistry.this) {
                if (closed) throw new IllegalStateException("Source lease is closed");
                ++pin.users;
                leases.merge(selection().archiveSha256(), 1, Integer::sum);
                return new Lease(release, definition, root, pin);
            }
        }

        public Path root() {
            synchronized (InstalledPackageRegistry.this) {
                if (closed) throw new IllegalStateException("Source lease is closed");
                return root;
            }
        }

        @Override
        public void close() {
            synchronized (InstalledPackageRegistry.this) {
                if (closed) return;
                closed = true;
                // A count of 1 removes the entry, so `remove` sees the hash as free once the last
                // lease for it closes.
                leases.compute(selection().archiveSha256(),
                        (hash, count) -> count == 1 ? null : count - 1);
                // The lock is released only by the last user. A close error is rethrown after
                // `closed` and both counts are already updated, so a retry returns at once.
                if (--pin.users == 0) {
                    try {
                        pin.pin.close();
                    } catch (Exception failure) {
                        throw new IllegalStateException("Could not release the package source lock", failure);
                    }
                }
            }
        }
    }
}
