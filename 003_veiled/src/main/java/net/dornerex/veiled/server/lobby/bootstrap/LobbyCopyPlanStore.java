/*
 * Persists a lobby copy plan as a descriptor file plus a sibling page directory of numbered JSON
 * pages, each holding at most 512 entries. Write splits directories and files into separate pages,
 * writes each page and records its digest, then writes the descriptor last with the owner,
 * operation, identity and ordered digests. Read reloads the descriptor, parses pages in index
 * order, compares each page's digest with the descriptor, and rejects a page directory holding any
 * extra entry. reconcilePageSlots settles leftover ".N.json.next" slot files, telling the journal
 * store whether the descriptor exists.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;

/**
 * Stores the copy inventory in bounded, immutable pages behind one digest-pinned descriptor.
 */
final class LobbyCopyPlanStore {
    /**
     * Page capacity, enforced again by the Page constructor on the combined size of both lists.
     */
    private static final int ENTRIES_PER_PAGE = 512;
    /**
     * Upper bound on pages, checked before writing and again by the Descriptor constructor, so at
     * most 4096 × 512 entries fit.
     */
    private static final int MAX_PAGES = 4096;

    private LobbyCopyPlanStore() {}

    static void write(Path descriptorPath, LobbyCopyPlan plan, IoCancellation cancellation) throws IOException {
        final var pages = pageDir(descriptorPath);
        // Directories and files never share a page, so each list is paged on its own: 600
        // directories and 10 files give 2 + 1 = 3 pages. The check runs before anything is
        // created, so an oversized plan leaves no page directory behind.
        final int pageCount = pageCount(plan.directories().size()) + pageCount(plan.files().size());
        if (pageCount > MAX_PAGES) {
            throw new IOException("Lobby copy inventory exceeds its page limit");
        }
        // Writing happens only into a fresh location; if either the descriptor or the page
        // directory already exists, control falls through to the identity exception below. A plan
        // with no entries yields no digests, and the Descriptor constructor then rejects it after
        // the page directory has been made.
        if (Files.notExists(descriptorPath, LinkOption.NOFOLLOW_LINKS)
                && Files.notExists(pages, LinkOption.NOFOLLOW_LINKS)) {
            PrimaryLobbyFiles.mkdir(pages);
            final var digests = new ArrayList<String>();
            // All directory pages are numbered before any file page; read concatenates pages in
            // index order, which restores both lists in their original order.
            for (int from = 0; from < plan.directories().size(); from += ENTRIES_PER_PAGE) {
                final int to = Math.min(from + ENTRIES_PER_PAGE, plan.directories().size());
                appendPage(pages, digests,
                        new Page(plan.directories().subList(from, to), List.of()), cancellation);
            }
            for (int from = 0; from < plan.files().size(); from += ENTRIES_PER_PAGE) {
                final int to = Math.min(from + ENTRIES_PER_PAGE, plan.files().size());
                appendPage(pages, digests, new Page(List.of(), plan.files().subList(from, to)), cancellation);
            }
            // The descriptor is written after every page and its digest, so any descriptor on disk
            // names pages that have already been written.
            final var descriptor = new Descriptor(plan.saveOwnerId(), plan.operationId(), plan.identity(), digests);
            PrimaryLobbyJournalStore.write(descriptorPath, Descriptor.class, descriptor);
            return;
        }
        throw new PrimaryLobbyInstaller.IdentityException(
                "Lobby copy inventory already exists: " + descriptorPath);
    }

    /**
     * Rebuilds the plan only from pages whose digests match the descriptor, failing with an
     * identity exception on any mismatch or stray entry.
     */
    static LobbyCopyPlan read(Path descriptorPath, IoCancellation cancellation) throws IOException {
        final var descriptor = PrimaryLobbyJournalStore.read(descriptorPath, Descriptor.class);
        final var pages = pageDir(descriptorPath);
        PrimaryLobbyFiles.checkDirectories(pages);
        final var directories = new ArrayList<String>();
        final var files = new ArrayList<LobbyCopyPlan.File>();
        for (int index = 0; index < descriptor.pageDigests().size(); index++) {
            cancellation.check();
            // Page names come from position alone: digest i belongs to file "i.json".
            final var page = pages.resolve(index + ".json");
            final var contents = PrimaryLobbyJournalStore.read(page, Page.class);
            // The digest is taken from the file's bytes after parsing, so a page that parses but
            // was altered on disk still fails here.
            if (!descriptor.pageDigests().get(index).equals(LobbyCopyPlan.digest(page, cancellation))) {
                throw new PrimaryLobbyInstaller.IdentityException(
                        "Lobby copy inventory page differs from its descriptor: " + page);
            }
            directories.addAll(contents.directories());
            files.addAll(contents.files());
        }
        // With n descriptor pages, limit(n + 1) lets counting stop early; any extra entry, a
        // leftover slot file included, makes the count n + 1 and fails. Missing pages already
        // failed when read above.
        try (var listing = Files.list(pages)) {
            if (listing.limit(descriptor.pageDigests().size() + 1L).count()
                    != descriptor.pageDigests().size()) {
                throw new PrimaryLobbyInstaller.IdentityException(
                        "Unexpected lobby copy inventory pages: " + pages);
            }
        }
        return new LobbyCopyPlan(descriptor.owner(), descriptor.operation(),
                descriptor.identity(), directories, files);
    }

    static void reconcilePageSlots(Path descriptorPath) throws IOException {
        final var pages = pageDir(descriptorPath);
        PrimaryLobbyFiles.checkDirectories(pages);
        if (Files.notExists(pages, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Whether the descriptor exists is passed, negated, to reconcileSlot for every page slot
        // found.
        final boolean reachable = PrimaryLobbyFiles.exists(descriptorPath);
        try (var entries = Files.list(pages)) {
            for (final var next : entries.toList()) {
                final var name = next.getFileName().toString();
                // Matches slot names such as ".12.json.next"; stripping the leading dot and the
                // ".next" suffix gives the target "12.json".
                if (!name.matches("\\.[0-9]{1,4}\\.json\\.next")) {
                    continue;
                }
                final var target = next.resolveSibling(name.substring(1, name.length() - ".next".length()));
                PrimaryLobbyJournalStore.reconcileSlot(target, Page.class, !reachable);
            }
        }
    }

    /**
     * The new page's index is the number of digests collected so far, keeping file names and
     * digest positions aligned: the first page is "0.json" with its digest at index 0.
     */
    private static void appendPage(Path pages, List<String> digests, Page page, IoCancellation cancellation)
            throws IOException {
        cancellation.check();
        final var destination = pages.resolve(digests.size() + ".json");
        PrimaryLobbyJournalStore.write(destination, Page.class, page);
        digests.add(LobbyCopyPlan.digest(destination, cancellation));
    }

    private static int pageCount(int entries) {
        // Rounds up: 0 entries give 0 pages, 512 give 1, 513 give 2.
        return Math.ceilDiv(entries, ENTRIES_PER_PAGE);
    }

    private static Path pageDir(Path descriptorPath) {
        // Maps "copy-plan.json" to the sibling "copy-plan-pages"; every ".json" in the name is
        // replaced.
        return descriptorPath.resolveSibling(
                descriptorPath.getFileName().toString().replace(".json", "-pages"));
    }

    /**
     * Requires non-null owner, operation and identity, between 1 and 4096 page digests, and each
     * digest accepted by PackagePaths.requireHash; the list is copied before checking.
     */
    record Descriptor(UUID owner, UUID operation, LobbyReleaseIdentity identity, List<String> pageDigests) {
        Descriptor(UUID owner, UUID operation, LobbyReleaseIdentity identity, List<String> pageDigests) {
            owner = Objects.requireNonNull(owner);
            operation = Objects.requireNonNull(operation);
            identity = Objects.requireNonNull(identity);
            pageDigests = List.copyOf(pageDigests);
            if (pageDigests.isEmpty() || pageDigests.size() > MAX_PAGES) {
                throw new IllegalArgumentException("Invalid lobby copy inventory page count");
            }
            pageDigests.forEach(PackagePaths::requireHash);
            this.owner = owner;
            this.operation = operation;
            this.identity = identity;
            this.pageDigests = pageDigests;
        }
    }

    /**
     * Each page carries exactly one non-empty list, directories or files, never both and never
     * neither, with at most 512 entries in total.
     */
    record Page(List<String> directories, List<LobbyCopyPlan.File> files) {
        Page(List<String> directories, List<LobbyCopyPlan.File> files) {
            directories = List.copyOf(directories);
            files = List.copyOf(files);
            if (directories.size() + files.size() > ENTRIES_PER_PAGE
                    || directories.isEmpty() == files.isEmpty()) {
                throw new IllegalArgumentException("Invalid lobby copy inventory page");
            }
            this.directories = directories;
            this.files = files;
        }
    }
}
