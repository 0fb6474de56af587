/*
 * Decides whether a metadata file is written through a hidden ".name.next" slot beside it, and
 * settles leftover slots. A path qualifies only when ownedRoot maps it to a ".veiled-lobby" root
 * whose marker file exists, is empty, and sits beside owner.json. Enable creates that marker once,
 * after refusing any root that already holds slot files; slot returns the slot path or null;
 * reconcile deletes a slot identical to its target or moves a differing one into
 * metadata-recovery; present reports whether a slot exists.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

/**
 * Activates opaque slots only for deployment roots that carry the protocol marker.
 */
final class MetadataWriteSlots {
    /**
     * Name of the empty marker file whose presence in a root switches slots on.
     */
    private static final String PROTOCOL = "primary-lobby-metadata-slots-1";
    /**
     * File names allowed directly inside ".veiled-lobby".
     */
    private static final Set<String> ROOT_TARGETS = Set.of(
            "owner.json", "installed.json", "last-ready.json", "last-stable.json",
            "deployment-index.json", "metadata-migration.json", "offline-restore.json");
    /**
     * File names allowed inside an operation directory under "transactions", and below inside
     * "bundle-operations".
     */
    private static final Set<String> TRANSACTION_TARGETS = Set.of(
            "transaction.json", "cleanup.json", "staging-plan.json");
    private static final Set<String> BUNDLE_TARGETS = Set.of("intent.json", "copy-plan.json");

    private MetadataWriteSlots() {}

    /**
     * The marker is created only when absent, then forced along with the root directory;
     * requireProtocol runs on every call, so owner.json must already exist.
     */
    static void enable(Path root) throws IOException {
        final var marker = marker(root);
        if (Files.notExists(marker, LinkOption.NOFOLLOW_LINKS)) {
            reviewPreexistingSlots(root);
            Files.createFile(marker);
            DurableFiles.forceFile(marker);
            DurableFiles.forceDirectory(root);
        }
        requireProtocol(root);
    }

    /**
     * Fails if the root already holds metadata slots written before the marker existed,
     * since those cannot be classified.
     */
    private static void reviewPreexistingSlots(Path root) throws IOException {
        // Depth 4 reaches page files such as root/transactions/<uuid>/staging-plan-pages/0.json;
        // only names starting with "." and ending in ".next" whose target maps back to this same
        // root count as slots.
        try (var paths = Files.find(root, 4, (path, attributes) -> {
            final var name = path.getFileName().toString();
            if (!name.startsWith(".") || !name.endsWith(".next")) {
                return false;
            }
            final var target = path.resolveSibling(
                    name.substring(1, name.length() - ".next".length()));
            return root.equals(ownedRoot(target));
        })) {
            final Optional<Path> slot = paths.findFirst();
            if (slot.isPresent()) {
                throw new IOException(
                        "Unclassified primary lobby metadata slot: " + slot.orElseThrow());
            }
        } catch (UncheckedIOException failure) {
            // Files.find reports I/O failures during traversal as UncheckedIOException; the
            // original IOException is rethrown.
            throw failure.getCause();
        }
    }

    /**
     * Returns null when the target is not owned or its root has no marker; for example
     * ".veiled-lobby/owner.json" gives ".veiled-lobby/.owner.json.next".
     */
    static Path slot(Path target) throws IOException {
        final var root = ownedRoot(target);
        if (root == null || Files.notExists(marker(root), LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        requireProtocol(root);
        return target.resolveSibling("." + target.getFileName() + ".next");
    }

    static void reconcile(Path target) throws IOException {
        final var slot = slot(target);
        if (slot == null || Files.notExists(slot, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        PrimaryLobbyFiles.checkFile(slot);
        // Files.mismatch returns -1 for identical contents; the target is forced to disk before
        // the redundant slot is deleted, and the directory is forced on both sides of the delete.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && Files.mismatch(target, slot) == -1L) {
            DurableFiles.forceFile(target);
            DurableFiles.forceDirectory(target.getParent());
            Files.delete(slot);
            DurableFiles.forceDirectory(target.getParent());
            return;
        }
        // The root is non-null here because slot returned a path. A differing slot is kept, not
        // discarded, under metadata-recovery/<target's relative path>/<random UUID>.json, for
        // example metadata-recovery/transactions/<op>/transaction.json/<uuid>.json.
        final var root = ownedRoot(target);
        final var relative = root.relativize(target);
        final var recovery = root.resolve("metadata-recovery").resolve(relative)
                .resolve(UUID.randomUUID() + ".json");
        PrimaryLobbyFiles.mkdir(recovery.getParent());
        // The slot's contents are forced before the atomic move, then both directories are forced
        // so the move itself is durable.
        DurableFiles.forceFile(slot);
        Files.move(slot, recovery, StandardCopyOption.ATOMIC_MOVE);
        DurableFiles.forceDirectory(recovery.getParent());
        DurableFiles.forceDirectory(slot.getParent());
    }

    static boolean present(Path target) throws IOException {
        final var slot = slot(target);
        return slot != null && !Files.notExists(slot, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Maps a target file to its ".veiled-lobby" root, or null, using fixed layouts: named files
     * directly in the root, numbered page files through their descriptor, history/<uuid>.json, and
     * <group>/<uuid>/<name> with names allowed per group.
     */
    private static Path ownedRoot(Path target) {
        final var parent = target.getParent();
        if (parent == null) {
            return null;
        }
        final var name = target.getFileName().toString();
        if (parent.getFileName().toString().equals(".veiled-lobby")) {
            return ROOT_TARGETS.contains(name) ? parent : null;
        }
        if (parent.getFileName().toString().equals("staging-plan-pages")
                || parent.getFileName().toString().equals("copy-plan-pages")) {
            // Page files are "0.json" to "9999.json"; "copy-plan-pages/3.json" is judged as its
            // sibling "copy-plan.json", whose ownership decides.
            if (!name.matches("[0-9]{1,4}\\.json")) {
                return null;
            }
            final var descriptorName = parent.getFileName().toString()
                    .replace("-pages", ".json");
            return ownedRoot(parent.resolveSibling(descriptorName));
        }
        final var group = parent.getParent();
        if (group != null && group.getFileName() != null
                && group.getFileName().toString().equals(".veiled-lobby")
                && parent.getFileName().toString().equals("history")
                && uuidFile(name)) {
            return group;
        }
        // Remaining targets must sit at .veiled-lobby/<group>/<operation UUID>/<name>.
        if (group == null || group.getParent() == null || group.getParent().getFileName() == null
                || !group.getParent().getFileName().toString().equals(".veiled-lobby")) {
            return null;
        }
        final var operation = parent.getFileName().toString();
        if (!uuid(operation)) {
            return null;
        }
        final boolean owned = switch (group.getFileName().toString()) {
            case "transactions" -> TRANSACTION_TARGETS.contains(name);
            case "bundle-operations" -> BUNDLE_TARGETS.contains(name);
            case "bundle-collection", "offline-recovery", "offline-metadata-recovery" ->
                    name.equals("intent.json");
            default -> false;
        };
        // A root is returned only for a group and file name pair listed in the switch.
        return owned ? group.getParent() : null;
    }

    private static Path marker(Path root) {
        return root.resolve(PROTOCOL);
    }

    private static void requireProtocol(Path root) throws IOException {
        PrimaryLobbyFiles.checkFile(root.resolve("owner.json"));
        PrimaryLobbyFiles.checkFile(marker(root));
        // The marker must be an empty regular file; any content makes every call that reaches this
        // check fail.
        if (Files.size(marker(root)) != 0L) {
            throw new IOException("Invalid primary lobby metadata write policy: " + marker(root));
        }
    }

    private static boolean uuidFile(String name) {
        return name.endsWith(".json") && uuid(name.substring(0, name.length() - 5));
    }

    private static boolean uuid(String candidate) {
        try {
            // The round-trip comparison rejects forms UUID.fromString accepts but does not print
            // back, such as uppercase digits or short fields like "1-1-1-1-1".
            return UUID.fromString(candidate).toString().equals(candidate);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }
}
