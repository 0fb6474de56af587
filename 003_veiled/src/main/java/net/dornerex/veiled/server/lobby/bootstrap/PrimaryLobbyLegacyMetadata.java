/*
 * Finds legacy slot metadata files at the lobby root and moves chosen ones into a per-operation
 * quarantine directory, recording each step as an intent under offline-metadata-recovery. inspect
 * fingerprints each legacy slot file it can read as Evidence and pairs it with the deployment
 * index's owner, id and revision in a Plan, whose reviewDigest identifies it. quarantine first
 * finishes recorded operations through recover, then looks for a current plan with the supplied
 * digest and records an incomplete Intent. resume moves the file and rewrites the intent as
 * complete. resume stops if the index id or revision has changed, or if the source and the archive
 * disagree with the recorded evidence.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

final class PrimaryLobbyLegacyMetadata {
    /**
     * Every reviewDigest starts with this prefix, followed by the hex SHA-256 of the plan's JSON.
     */
    static final String REVIEW_PREFIX = "metadata:";
    private final Path root;
    private final Path operations;
    private final PrimaryLobbyJournalStore store;

    /**
     * Identifies one metadata file: a legacy slot name of at most 255 characters, a non-negative
     * length and a 64-character lowercase hex sha256.
     */
    record Evidence(String basename, long length, String sha256) {
        Evidence {
            if (basename == null || basename.length() > 255
                    || !PrimaryLobbyAbandoned.isLegacySlot(basename)
                    || length < 0 || !PrimaryLobbyFiles.isDigest(sha256)) {
                throw new IllegalArgumentException("Invalid legacy lobby metadata evidence");
            }
        }
    }

    /**
     * revision ties the plan to one state of the deployment index; resume rejects the plan once
     * the index revision differs.
     */
    record Plan(UUID owner, UUID index, long revision, Evidence evidence) {
        Plan {
            Objects.requireNonNull(owner, "Legacy metadata review requires a save owner");
            Objects.requireNonNull(index, "Legacy metadata review requires a deployment index");
            Objects.requireNonNull(evidence);
            if (revision < 0) {
                throw new IllegalArgumentException("Invalid legacy lobby metadata review revision");
            }
        }

        String reviewDigest() {
            // Hashes the plan's JSON as produced by StrictJson.GSON, so the digest changes
            // whenever the serialized plan does.
            byte[] bytes = StrictJson.GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
            return REVIEW_PREFIX + PrimaryLobbyFiles.digest(bytes);
        }

    }

    /**
     * complete is false while the move is pending and is rewritten as true once the archive has
     * been verified.
     */
    record Intent(UUID operation, Plan plan, boolean complete) {
        Intent {
            Objects.requireNonNull(operation, "Missing legacy metadata quarantine operation ID");
            Objects.requireNonNull(plan, "Missing legacy metadata quarantine review");
        }
    }

    PrimaryLobbyLegacyMetadata(Path root, PrimaryLobbyJournalStore store) {
        this.root = root;
        this.operations = root.resolve("offline-metadata-recovery");
        this.store = store;
    }

    /**
     * Entries are visited in sorted order, so plans come out in a stable order; an entry that
     * vanishes before it is observed yields no plan, and one raising IdentityException is skipped
     * rather than ending the scan.
     */
    List<Plan> inspect(PrimaryLobbyTransactionIndex index, IoCancellation cancellation)
            throws IOException {
        var plans = new ArrayList<Plan>();
        try (Stream<Path> files = Files.list(root)) {
            for (var path : files.sorted().toList()) {
                cancellation.check();
                if (!PrimaryLobbyAbandoned.isLegacySlot(path.getFileName().toString())) {
                    continue;
                }
                try {
                    Evidence evidence = observe(path, cancellation);
                    if (evidence != null) {
                        plans.add(new Plan(index.saveOwnerId(), index.indexId(), index.revision(), evidence));
                    }
                } catch (PrimaryLobbyInstaller.IdentityException unclassified) {
                    System.out.println("Skipped review for unsafe evidence. "
                            + unclassified.getMessage());
                }
            }
        }
        return List.copyOf(plans);
    }

    Path quarantine(PrimaryLobbyOwnership owner, String reviewDigest, IoCancellation cancellation)
            throws IOException {
        // Recovery runs first so that an interrupted quarantine of the same plan returns its
        // archive; otherwise it would fail as stale, because the source is no longer at the root.
        Path archived = recover(owner, reviewDigest, cancellation);
        if (archived != null) {
            return archived;
        }
        // Matching against a fresh inspection means a digest computed for an older index revision
        // or a since-changed file finds no plan and throws.
        var plan = inspect(store.index(owner), cancellation).stream()
                .filter(candidate -> candidate.reviewDigest().equals(reviewDigest)).findFirst()
                .orElseThrow(() -> invalid("Legacy lobby metadata review is stale. Run inspect-abandoned."));
        var intent = new Intent(UUID.randomUUID(), plan, false);
        // The intent is recorded before any file is moved, so an interruption after this point
        // leaves an operation that recover can finish.
        var operation = LobbyDeploymentOperations.begin(operations, intent.operation(),
                Intent.class, intent);
        return resume(owner, operation, intent, cancellation);
    }

    Path recover(PrimaryLobbyOwnership owner, String reviewDigest, IoCancellation cancellation)
            throws IOException {
        // Holds at most one archive; a second operation with the same digest, or an archive that
        // no longer matches its evidence, throws.
        var reviewedArchive = new ArrayList<Path>(1);
        LobbyDeploymentOperations.recover(operations, Intent.class, cancellation,
                (operation, intent) -> {
                    LobbyDeploymentOperations.requireOwner(operation, owner.ownerId(),
                            intent.plan().owner(), intent.operation());
                    // Completed intents are only mapped to their archive path, while incomplete
                    // ones are resumed, so each operation passed to the callback is finished, not
                    // only the requested one.
                    Path archive = intent.complete() ? archive(operation, intent.plan())
                            : resume(owner, operation, intent, cancellation);
                    // A null reviewDigest only finishes pending operations, and the method then
                    // returns null.
                    if (reviewDigest != null && reviewDigest.equals(intent.plan().reviewDigest())) {
                        if (!intent.plan().evidence().equals(observe(archive, cancellation))
                                || !reviewedArchive.isEmpty()) {
                            throw invalid("Conflicting legacy lobby metadata archive " + operation);
                        }
                        reviewedArchive.add(archive);
                    }
                });
        return reviewedArchive.isEmpty() ? null : reviewedArchive.getFirst();
    }

    private Path resume(PrimaryLobbyOwnership owner, Path operation, Intent intent,
            IoCancellation cancellation) throws IOException {
        var plan = intent.plan();
        var index = store.index(owner);
        // The move is allowed only against the exact index id and revision that the plan captured.
        if (!index.indexId().equals(plan.index()) || index.revision() != plan.revision()) {
            throw invalid("Legacy lobby metadata operation no longer matches the reviewed deployment index: "
                    + operation);
        }
        var expected = plan.evidence();
        var source = root.resolve(expected.basename());
        var target = archive(operation, plan);
        var original = observe(source, cancellation);
        var archived = observe(target, cancellation);
        // Three cases: the source still matches and there is no archive, so it is moved; the
        // source is gone and the archive matches, so an earlier run already moved it; anything
        // else is a conflict.
        if (expected.equals(original) && archived == null) {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } else if (original != null || !expected.equals(archived)) {
            throw invalid("Conflicting legacy lobby metadata recovery paths: " + operation);
        }
        // Both paths are observed again before forceFileMove and before the intent is rewritten,
        // so complete is recorded only for a verified archive.
        if (observe(source, cancellation) == null && expected.equals(observe(target, cancellation))) {
            DurableFiles.forceFileMove(target, source);
            LobbyDeploymentOperations.write(operation, Intent.class,
                    new Intent(intent.operation(), plan, true));
            return target;
        }
        throw invalid("Legacy lobby metadata archive differs from the review: " + operation);
    }

    private static Path archive(Path operation, Plan plan) {
        return operation.resolve(plan.evidence().basename());
    }

    /**
     * Returns null when the path is missing; otherwise hashes the file and throws if its size,
     * file key or modification time changed during hashing, so the evidence describes one stable
     * version of the file.
     */
    private static Evidence observe(Path path, IoCancellation cancellation) throws IOException {
        cancellation.check();
        BasicFileAttributes prior;
        try {
            prior = attributes(path);
        } catch (NoSuchFileException absent) {
            return null;
        }
        if (!prior.isRegularFile()) {
            throw invalid("Legacy lobby metadata is not a regular file and requires inspection: " + path);
        }
        PackageHashes.Content content;
        try (var input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            content = PackageHashes.inspect(input, cancellation::check);
        }
        var current = attributes(path);
        // The size must also equal the number of bytes actually hashed, which catches growth or
        // truncation that left the timestamp unchanged.
        if (!current.isRegularFile() || current.size() != content.byteLength()
                || prior.size() != current.size()
                || !Objects.equals(prior.fileKey(), current.fileKey())
                || !prior.lastModifiedTime().equals(current.lastModifiedTime())) {
            throw invalid("Legacy lobby metadata changed during inspection: " + path);
        }
        return new Evidence(path.getFileName().toString(), content.byteLength(), content.sha256());
    }

    private static BasicFileAttributes attributes(Path path) throws IOException {
        return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }

    private static IOException invalid(String message) {
        return new PrimaryLobbyInstaller.IdentityException(message);
    }
}
