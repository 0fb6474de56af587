/*
 * Keeps template revisions on disk under root/<encoded id>/revisions/<revision>, each with a
 * dimension directory, a stem file and a manifest. publish builds a revision in a uniquely named
 * staging directory beside the target, validates and forces it, then moves it into place, so
 * readers never see a half-built revision. If publishing fails, the staging tree is deleted.
 * exists, require, validate and revisions read those directories back. publish and
 * cleanupOrphanedStaging share the activeStaging set, which lets cleanup delete abandoned staging
 * trees without touching ones still in use.
 */
package net.dornerex.veiled.world;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.VeiledOperationException;

/** Stores published world-template revisions on disk. */
public final class WorldTemplateStore {
    private final Path root;

    public record TemplateDescriptor(Path dimension, String stemSourceId) {}

    public WorldTemplateStore(Path root) {
        this.root = root;
    }

    /**
     * The root resolves to a sibling, so /data/templates becomes /data/match-templates, and the
     * returned instance tracks its own staging set.
     */
    public WorldTemplateStore matchVariants() {
        return new WorldTemplateStore(root.resolveSibling("match-templates"));
    }

    public boolean exists(String id, long revision) {
        Path rev = revisionPath(id, revision);
        // A revision counts as present when both its dimension directory and its stem file exist;
        // the manifest is not checked here.
        return Files.isDirectory(rev.resolve("dimension")) && Files.isRegularFile(rev.resolve("stem"));
    }

    public boolean hasManifest(String id, long revision) {
        // NOFOLLOW_LINKS makes a symlink named manifest.json count even when its target is
        // missing.
        return Files.exists(revisionPath(id, revision).resolve("manifest.json"),
                LinkOption.NOFOLLOW_LINKS);
    }

    public TemplateDescriptor require(String id, long revision) {
        Path rev = revisionPath(id, revision);
        // A missing revision is reported as a validation error carrying the ID and revision as
        // arguments, not as an I/O failure.
        if (!exists(id, revision)) {
            throw VeiledOperationException.validation("error.veiled.map.publish_blocked", List.of(
                    new ValidationIssue(IssueSeverity.ERROR, "map.world.template_missing",
                            "worldTemplateId", List.of(id, Long.toString(revision)))));
        }
        try {
            return new TemplateDescriptor(rev.resolve("dimension"),
                    Files.readString(rev.resolve("stem")).trim());
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Could not read template revision " + id + "@" + revision, exception);
        }
    }

    public TemplateValidation validate(String id, long revision) {
        return validate(id, revision, false);
    }

    public TemplateValidation validate(String id, long revision, boolean verifyHashes) {
        try {
            TemplateManifest.validate(revisionPath(id, revision), id, revision, verifyHashes);
            return new TemplateValidation(true, "");
        } catch (IOException | RuntimeException failure) {
            return new TemplateValidation(false, revisionPath(id, revision) + ": "
                    + failure.getMessage());
        }
    }

    public record TemplateValidation(boolean valid, String reason) {}

    /**
     * Staging paths of publications running on this instance; cleanupOrphanedStaging skips them,
     * so a concurrent cleanup does not delete a tree mid-copy.
     */
    private final Set<Path> activeStaging = ConcurrentHashMap.newKeySet();

    public void publish(String id, long revision, Path sourceDimension, String stemSourceId) {
        publish(id, revision, sourceDimension, stemSourceId, () -> false);
    }

    public void publish(String id, long revision, Path sourceDimension, String stemSourceId,
                        BooleanSupplier cancelled) {
        Path target = revisionPath(id, revision);
        // Staging sits in the same directory as the target, so revision 7 stages at
        // revisions/7.staging-<uuid>, and the final move can be a rename; the random UUID keeps
        // concurrent publishers apart.
        Path staging = target.resolveSibling(target.getFileName() + ".staging-" + UUID.randomUUID());
        // Existing revisions are never overwritten: publishing onto one fails before anything is
        // staged or registered.
        if (Files.exists(target))
            throw new IllegalStateException("Template revision already exists: " + id + "@" + revision);
        // The path is registered before the directory is created, so a parallel cleanup never sees
        // this tree unregistered.
        activeStaging.add(staging);
        try {
            if (!Files.isDirectory(sourceDimension.resolve("region"))) {
                throw new IllegalArgumentException("Runtime contains no region data");
            }
            DurableFiles.createDirectories(staging);
            FileTreeOps.copyTree(sourceDimension, staging.resolve("dimension"), cancelled);
            Files.writeString(staging.resolve("stem"), stemSourceId);
            TemplateManifest.write(staging, id, revision, stemSourceId);
            // The staged copy is validated with hash verification before it can become visible.
            TemplateManifest.validate(staging, id, revision, true);
            DurableFiles.forceTree(staging);
            DurableFiles.createDirectories(target.getParent());
            // This is the last cancellation check; once the move starts, the publication
            // completes.
            if (cancelled.getAsBoolean()) {
                throw new CancellationException("Template publication cancelled");
            }
            try {
                // An atomic rename lets readers see either no revision or a complete one; a plain
                // move is used only if the filesystem refuses it.
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(staging, target);
            }
            // Forcing the parent directory makes the renamed entry itself durable.
            DurableFiles.forceDirectory(target.getParent());
        } catch (IOException failure) {
            try {
                deleteTree(staging);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw new IllegalStateException("Could not publish template revision "
                    + id + "@" + revision, failure);
        } catch (RuntimeException failure) {
            try {
                deleteTree(staging);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        } finally {
            // Deregistration runs on every outcome, so a later cleanup can remove anything left
            // behind.
            activeStaging.remove(staging);
        }
    }

    /** Removes staging trees that no publication in this store is currently using. */
    public void cleanupOrphanedStaging() {
        if (!Files.isDirectory(root)) return;
        // Depth 3 reaches root/<encoded id>/revisions/<name>, where staging directories live; the
        // pattern matches names like 7.staging-ab12.
        try (Stream<Path> entries = Files.walk(root, 3)) {
            for (Path path : entries
                    .filter(path -> path.getFileName().toString().matches("[0-9]+\\.staging-.*"))
                    .toList()) {
                // Trees owned by a publication still running on this instance are left alone.
                if (!activeStaging.contains(path)) deleteTree(path);
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Could not clean abandoned template staging directories", failure);
        }
    }

    public void delete(String id, long revision) {
        try {
            deleteTree(revisionPath(id, revision));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not delete template revision "
                    + id + "@" + revision, exception);
        }
    }

    public Set<Long> revisions(String id) {
        Path directory = revisionsRoot(id);
        // An unknown ID yields an empty set rather than an error.
        if (!Files.isDirectory(directory)) return Set.of();
        try (Stream<Path> entries = Files.list(directory)) {
            Set<Long> revisions = new TreeSet<>();
            for (Path entry : (Iterable<Path>) entries::iterator) {
                if (Files.isDirectory(entry)) {
                    try {
                        // Only directories with a numeric name are counted as revisions.
                        revisions.add(Long.parseLong(entry.getFileName().toString()));
                    } catch (NumberFormatException ignored) {
                        // Skips staging directories and other non-numeric names.
                    }
                }
            }
            // The caller receives an unmodifiable copy.
            return Set.copyOf(revisions);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not enumerate template " + id, failure);
        }
    }

    // Base64URL keeps an arbitrary ID safe as a single path component.
    private Path templateRoot(String id) {
        // The URL alphabet without padding yields only letters, digits, '-' and '_', so no
        // separator or '=' appears.
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(id.getBytes(StandardCharsets.UTF_8));
        return root.resolve(encoded);
    }

    private Path revisionsRoot(String id) {
        return templateRoot(id).resolve("revisions");
    }

    private Path revisionPath(String id, long revision) {
        // The revision number is the last path component, matching the numeric parse in revisions.
        return revisionsRoot(id).resolve(Long.toString(revision));
    }

    private static void deleteTree(Path root) throws IOException {
        FileTreeOps.deleteTree(root);
    }
}
