/*
 * Removes retained lobby bundles whose release manifest digest is not reachable from a given set
 * of release identities. reclaim first finishes journaled collections through recover, then scans
 * the bundles directory in sorted order. For each unreachable digest it runs collect through the
 * lease store's tryMaintenance; collect verifies the bundle, records an inventory of its files in
 * an intent journal, then hands off to resume. resume moves the bundle into a per-operation
 * quarantine directory and deletes it, advancing the journal through QUARANTINE, DELETE and
 * COMPLETE so an interrupted run can continue. A journal that disagrees with the disk raises an
 * identity exception for review and nothing is deleted.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.server.lobby.LobbyReleaseCodec;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;

final class LobbyBundleCollection {
    /**
     * Retained bundles, one child directory per release manifest digest; reclaim ignores names
     * that are not digests.
     */
    private final Path bundles;
    /**
     * One subdirectory per collection, named by the operation UUID, holding intent.json and, after
     * quarantine, the moved tree under "bundle".
     */
    private final Path operations;
    private final RetainedLobbyBundleStore leases;
    private final SpatialArtifactPins pins;
    /**
     * Notified by name after the intent is written and after the move, so progress points can be
     * observed between durable steps.
     */
    private final PrimaryLobbyInstaller.Checkpoint checkpoint;

    /**
     * QUARANTINE is set before the bundle moves, DELETE once the quarantined tree matched the
     * inventory, and COMPLETE after deletion.
     */
    enum Phase {
        QUARANTINE,
        DELETE,
        COMPLETE
    }

    /**
     * treeDigest is the bundle's tree digest taken before the move; inventory lists its
     * directories and files with sizes and SHA-256 so that a moved or half-deleted tree can be
     * checked.
     */
    record Intent(String treeDigest, LobbyCopyPlan inventory, Phase phase) {
        Intent {
            PackagePaths.requireHash(treeDigest);
            Objects.requireNonNull(inventory);
            Objects.requireNonNull(phase);
        }

        /**
         * Copy with only the phase replaced.
         */
        Intent phase(Phase next) {
            return new Intent(treeDigest, inventory, next);
        }
    }

    LobbyBundleCollection(
            Path root,
            RetainedLobbyBundleStore leases,
            SpatialArtifactPins pins,
            PrimaryLobbyInstaller.Checkpoint checkpoint
    ) {
        this.bundles = root.resolve("bundles");
        this.operations = root.resolve("bundle-collection");
        this.leases = leases;
        this.pins = pins;
        this.checkpoint = checkpoint;
    }

    void reclaim(
            UUID owner,
            Set<LobbyReleaseIdentity> roots,
            IoCancellation cancellation
    ) throws IOException {
        // Reachability is keyed by manifest digest, the same string used as a bundle directory
        // name.
        Set<String> reachable = roots.stream()
                .map(LobbyReleaseIdentity::releaseManifestSha256)
                .collect(Collectors.toUnmodifiableSet());
        // Pending journals are resumed before the scan; recover throws when a pending collection
        // targets a digest that is now reachable.
        recover(owner, reachable, cancellation);
        PrimaryLobbyFiles.checkDirectories(bundles);
        // Without a bundles directory there is nothing to collect.
        if (Files.notExists(bundles, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> entries = Files.list(bundles)) {
            for (Path bundle : entries.sorted().toList()) {
                cancellation.check();
                String digest = bundle.getFileName().toString();
                // Non-digest names and reachable bundles are left in place.
                if (!PrimaryLobbyFiles.isDigest(digest) || reachable.contains(digest)) {
                    continue;
                }
                // The boolean result is not checked here, unlike in recover.
                leases.tryMaintenance(
                        owner,
                        digest,
                        () -> collect(owner, bundle, digest, cancellation)
                );
            }
        }
    }

    /**
     * Confirms that a bundle holds the release its directory name claims before journaling its
     * removal; a manifest or content that cannot be verified leaves the bundle untouched.
     */
    private void collect(
            UUID owner,
            Path bundle,
            String digest,
            IoCancellation cancellation
    ) throws IOException {
        PrimaryLobbyFiles.checkDirectories(bundle);
        LobbyReleaseCodec.Document document;
        Path manifest = bundle.resolve("release.json");
        try {
            byte[] bytes = LobbyReleaseStore.readManifestFile(manifest, cancellation);
            // A manifest that hashes to something other than the directory name is left alone
            // without a warning: a directory named X whose manifest hashes to Y is kept.
            if (!PrimaryLobbyFiles.digest(bytes).equals(digest)) {
                return;
            }
            // decode needs releaseId as a JSON string; if it is absent or of another type, the
            // bundle is kept.
            JsonElement id = StrictJson.parse(bytes).get("releaseId");
            if (id == null
                    || !id.isJsonPrimitive()
                    || !id.getAsJsonPrimitive().isString()) {
                return;
            }
            document = LobbyReleaseCodec.decode(id.getAsString(), bytes);
            // open is called only for its checks; its result is discarded, and a rejection lands
            // in the catch below.
            VerifiedLobbyBundle.open(
                    bundle,
                    owner,
                    document.identity(),
                    pins,
                    cancellation
            );
        } catch (
                LobbyReleaseCodec.InvalidManifest
                        | CandidateContentRejected
                        | NoSuchFileException invalid
        ) {
            Veiled.LOGGER.warn(
                    "Preserving unverifiable retained lobby bundle {}",
                    bundle,
                    invalid
            );
            // Verification failures keep the bundle and log it; other IOExceptions propagate to
            // the caller.
            return;
        }

        // The digest and inventory are taken after verification so that resume can confirm that
        // this same tree is the one moved and deleted.
        String tree = PrimaryLobbyFiles.treeDigest(bundle, cancellation);
        UUID id = UUID.randomUUID();
        ArrayList<String> directories = new ArrayList<>();
        ArrayList<LobbyCopyPlan.File> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(bundle)) {
            // Sorting makes the journaled inventory deterministic; the root itself is skipped and
            // every other entry is stored relative to it.
            for (Path entry : walk.sorted().toList()) {
                cancellation.check();
                if (entry.equals(bundle)) {
                    continue;
                }
                String path = PackagePaths.relative(bundle, entry);
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    directories.add(path);
                } else {
                    PrimaryLobbyFiles.checkFile(entry);
                    files.add(new LobbyCopyPlan.File(
                            path,
                            Files.size(entry),
                            LobbyCopyPlan.digest(entry, cancellation)
                    ));
                }
            }
        }
        Intent intent = new Intent(
                tree,
                new LobbyCopyPlan(owner, id, document.identity(), directories, files),
                Phase.QUARANTINE
        );
        // The directory name equals the plan's operationId, which recover checks on replay.
        Path operation = operations.resolve(id.toString());
        PrimaryLobbyFiles.mkdir(operation);
        // The intent is persisted before anything moves, so a crash from here on leaves a journal
        // that recover can resume.
        write(operation, intent);
        checkpoint.reached("bundle-collection-intent");
        resume(operation, bundle, intent, cancellation);
    }

    /**
     * Replays each journal: a different owner or a directory name that differs from the operation
     * id is a conflict, COMPLETE journals are skipped, and a digest that has become reachable also
     * conflicts instead of resuming.
     */
    private void recover(
            UUID owner,
            Set<String> reachable,
            IoCancellation cancellation
    ) throws IOException {
        LobbyDeploymentOperations.recover(
                operations,
                Intent.class,
                cancellation,
                (operation, intent) -> {
                    if (!owner.equals(intent.inventory().saveOwnerId())
                            || !operation.getFileName().toString().equals(
                            intent.inventory().operationId().toString()
                    )) {
                        throw conflict(operation);
                    }
                    if (intent.phase() == Phase.COMPLETE) {
                        return;
                    }
                    String digest = intent.inventory()
                            .identity()
                            .releaseManifestSha256();
                    if (reachable.contains(digest)) {
                        throw conflict(operation);
                    }
                    // Here a false result from tryMaintenance aborts with an IOException, rather
                    // than skipping as reclaim does.
                    if (!leases.tryMaintenance(
                            owner,
                            digest,
                            () -> resume(
                                    operation,
                                    bundles.resolve(digest),
                                    intent,
                                    cancellation
                            )
                    )) {
                        throw new IOException(
                                "Retained bundle collection is blocked by a reader: "
                                        + operation
                        );
                    }
                }
        );
    }

    private void resume(
            Path operation,
            Path source,
            Intent intent,
            IoCancellation cancellation
    ) throws IOException {
        Path archive = operation.resolve("bundle");
        // Two states pass: the source matches the journaled digest and no archive exists, so it is
        // moved now; or the source is gone and the archive matches, so the move already happened.
        // Any other combination, such as both present, conflicts.
        if (intent.phase() == Phase.QUARANTINE) {
            String original = PrimaryLobbyFiles.treeDigest(source, cancellation);
            String quarantined = PrimaryLobbyFiles.treeDigest(
                    archive,
                    cancellation
            );
            if (intent.treeDigest().equals(original) && quarantined == null) {
                PrimaryLobbyFiles.move(source, archive);
                checkpoint.reached("bundle-collection-quarantined");
            } else if (original != null || !intent.treeDigest().equals(quarantined)) {
                throw conflict(operation);
            }
            // The moved tree must match the inventory exactly before the journal advances to
            // DELETE.
            intent.inventory().requireComplete(archive, cancellation);
            intent = intent.phase(Phase.DELETE);
            write(operation, intent);
        }
        // In the DELETE phase the source must stay gone; a bundle reappearing under the same
        // digest is a conflict.
        if (PrimaryLobbyFiles.exists(source)) {
            throw conflict(operation);
        }
        // Missing entries are allowed because an earlier deletion may have stopped partway. Any
        // remaining file must have its exact length and hash, because this source check rejects
        // shorter files, and undeclared paths conflict.
        intent.inventory().requirePartial(archive, ignored -> null, cancellation, ignored -> false);
        if (PrimaryLobbyFiles.exists(archive)) {
            RetainedLobbyBundleStore.deleteVerifiedTree(archive, cancellation);
        }
        // COMPLETE is written only after deletion, and recover skips such journals.
        write(operation, intent.phase(Phase.COMPLETE));
    }

    /**
     * intent.json is rewritten at each phase change.
     */
    private static void write(Path operation, Intent intent) throws IOException {
        PrimaryLobbyJournalStore.write(operation.resolve("intent.json"), Intent.class, intent);
    }

    /**
     * Built for callers to throw; marks journal and disk states that need review rather than
     * automatic action.
     */
    private static IOException conflict(Path operation) {
        return new PrimaryLobbyInstaller.IdentityException(
                "Retained lobby bundle collection requires review: " + operation
        );
    }
}
