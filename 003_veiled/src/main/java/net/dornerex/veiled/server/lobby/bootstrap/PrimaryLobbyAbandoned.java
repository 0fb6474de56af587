/*
 * Finds retired lobby installations whose leftover payloads can leave their transaction
 * directories, and moves them into a per-operation archive under offline-recovery. inspect builds
 * one Plan per unprotected, terminal installation in the journal index. quarantine accepts a
 * reviewed Plan only if a fresh inspect yields an equal one, then records an Intent and runs
 * resume. recover sends every unfinished Intent through the same resume, which copes with payloads
 * split between source and archive. The quarantined flag is written after the moves are flushed,
 * and complete after the journal record is archived.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;

/** Offline quarantine lifecycle for retired lobby installation payloads. */
final class PrimaryLobbyAbandoned {

    // Directory payload names that may be moved into quarantine; other names are only legacy slot files.
    private static final Set<String> PAYLOADS = Set.of(
            "backup", "discarded", "staging", "move-probe");

    private final Path operations;
    private final PrimaryLobbyJournalStore store;

    record Payload(String name, String digest, boolean directory) {
        Payload {
            // Because && binds tighter than ||, a name from PAYLOADS passes either way, any other
            // name must be a legacy slot with directory false, and the digest must be valid in
            // every case; (".lobby-x1.tmp", digest, true) is rejected.
            if (!PAYLOADS.contains(name) && (directory || !isLegacySlot(name))
                    || !PrimaryLobbyFiles.isDigest(digest)) {
                throw new IllegalArgumentException("Invalid abandoned lobby payload");
            }
        }
    }

    /**
     * Equality covers every component, including each payload digest, so quarantine treats any
     * later change as a stale plan.
     */
    record Plan(UUID owner, UUID index, long revision, UUID installation,
            List<Payload> payloads) {
        Plan {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(index);
            Objects.requireNonNull(installation);
            payloads = List.copyOf(payloads);
            // Payload names must be unique because resume finds each payload by name alone.
            if (revision < 0 || payloads.stream().map(Payload::name).distinct().count()
                    != payloads.size()) {
                throw new IllegalArgumentException("Invalid abandoned lobby review plan");
            }
        }

        String digest() {
            return PrimaryLobbyFiles.digest(StrictJson.GSON.toJson(this)
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Persisted progress: false/false when begun, true/false once payloads are durably archived,
     * true/true once the journal record is archived; complete without quarantined is refused.
     */
    record Intent(UUID operation, Plan plan, boolean quarantined, boolean complete) {
        Intent {
            Objects.requireNonNull(operation);
            Objects.requireNonNull(plan);
            if (complete && !quarantined) {
                throw new IllegalArgumentException("Unquarantined abandonment");
            }
        }
    }

    PrimaryLobbyAbandoned(Path root, PrimaryLobbyJournalStore store) {
        this.operations = root.resolve("offline-recovery");
        this.store = store;
    }

    List<Plan> inspect(PrimaryLobbyOwnership owner, IoCancellation cancellation)
            throws IOException {
        var index = store.index(owner);
        Set<UUID> protectedIds = protectedIds(owner, index);
        var plans = new ArrayList<Plan>();
        for (UUID id : index.knownInstallationIds()) {
            cancellation.check();
            if (protectedIds.contains(id)) {
                continue;
            }
            PrimaryLobbyTransactionRecord record = store.transaction(owner, id);
            // Only terminal installations without a cleanup intent are candidates.
            if (!record.progress().terminal() || record.cleanupState()
                    == PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_INTENT) {
                continue;
            }
            // An IdentityException, such as the one for an unclassified file name, drops only this
            // installation; other IOExceptions end the whole inspection.
            try {
                List<Payload> payloads = inspectPayloads(store.transactionPath(id).getParent(),
                        true, cancellation);
                plans.add(new Plan(owner.ownerId(), index.indexId(), index.revision(), id,
                        payloads));
            } catch (PrimaryLobbyInstaller.IdentityException unclassified) {
                // Installations with unclassified payloads are reported and skipped.
                System.out.println(unclassified.getMessage());
            }
        }
        return List.copyOf(plans);
    }

    void quarantine(PrimaryLobbyOwnership owner, Plan reviewed, IoCancellation cancellation)
            throws IOException {
        if (!inspect(owner, cancellation).contains(reviewed)) {
            throw invalid("Stopped-save reclamation plan is stale");
        }
        // begin stores the intent before any file moves, so a crash after this point leaves it for
        // recover to resume.
        var intent = new Intent(UUID.randomUUID(), reviewed, false, false);
        Path operation = LobbyDeploymentOperations.begin(operations, intent.operation(),
                Intent.class, intent);
        resume(owner, operation, intent, cancellation);
    }

    void recover(PrimaryLobbyOwnership owner, IoCancellation cancellation) throws IOException {
        LobbyDeploymentOperations.recover(operations, Intent.class, cancellation, (directory, intent) -> {
            LobbyDeploymentOperations.requireOwner(directory, owner.ownerId(),
                    intent.plan().owner(), intent.operation());
            if (!intent.complete()) {
                resume(owner, directory, intent, cancellation);
            }
        });
    }

    private void resume(PrimaryLobbyOwnership owner, Path operation, Intent intent,
            IoCancellation cancellation) throws IOException {
        Plan plan = intent.plan();
        PrimaryLobbyTransactionIndex index = store.index(owner);
        UUID id = plan.installation();
        // Ownership, index identity and protection are checked again because recover may run long
        // after the plan was reviewed.
        if (!plan.owner().equals(owner.ownerId()) || !plan.index().equals(index.indexId())
                || protectedIds(owner, index).contains(id)) {
            throw invalid("Offline recovery targets a protected installation " + operation);
        }
        Path transaction = store.transactionPath(id).getParent();
        Path archive = operation.resolve("payload");
        PrimaryLobbyTransactionRecord record = store.transaction(owner, id);
        if (!record.progress().terminal() || record.cleanupState()
                == PrimaryLobbyTransactionRecord.CleanupState.CLEANUP_INTENT) {
            throw invalid("Offline recovery targets an unsettled installation " + operation);
        }
        // While still indexed the revision must be unchanged; once gone from the index, only an
        // already quarantined intent passes, and only at exactly one revision later, so plan
        // revision 7 needs index revision 8.
        boolean indexed = index.knownInstallationIds().contains(id);
        if (!(indexed ? index.revision() == plan.revision()
                : intent.quarantined() && index.revision() == plan.revision() + 1)) {
            throw invalid("Offline recovery no longer matches the reviewed deployment index "
                    + operation);
        }
        PrimaryLobbyFiles.mkdir(archive);
        // Each listed payload must equal a planned one by name, digest and kind; a modified file
        // changes its digest and fails this check.
        List<Payload> original = inspectPayloads(transaction, true, cancellation);
        List<Payload> archived = inspectPayloads(archive, false, cancellation);
        if (!plan.payloads().containsAll(original) || !plan.payloads().containsAll(archived)) {
            throw invalid("Offline recovery payload changed after review " + operation);
        }
        for (Payload expected : plan.payloads()) {
            boolean sourcePresent = original.contains(expected);
            boolean targetPresent = archived.contains(expected);
            // Each planned payload must be in exactly one place, and after quarantine only in the
            // archive. After a crash mid-loop with plan [backup, staging], source [staging] and
            // archive [backup], backup is skipped and staging is moved.
            if (sourcePresent == targetPresent || intent.quarantined() && sourcePresent) {
                throw invalid("Conflicting offline recovery paths for " + expected.name()
                        + " in " + operation);
            }
            if (sourcePresent) {
                movePayload(transaction.resolve(expected.name()), archive.resolve(expected.name()),
                        expected.directory());
            }
        }
        // Both lists come from sorted listings, so List.equals requires exactly the planned
        // payloads in the same order.
        if (!inspectPayloads(archive, false, cancellation).equals(plan.payloads())) {
            throw invalid("Offline recovery archive differs from the reviewed plan " + operation);
        }
        // Flushing both directories before writing quarantined=true keeps that flag from running
        // ahead of the moves on disk.
        DurableFiles.forceDirectory(archive);
        DurableFiles.forceDirectory(transaction);
        LobbyDeploymentOperations.write(operation, Intent.class,
                new Intent(intent.operation(), plan, true, false));
        // A still-indexed installation is archived now; otherwise it must already be archived.
        if (indexed) {
            store.archive(owner, record);
        } else {
            store.verifyArchived(record);
        }
        LobbyDeploymentOperations.write(operation, Intent.class,
                new Intent(intent.operation(), plan, true, true));
    }

    /**
     * Protects the installed, last ready and last stable receipts plus the active installation and
     * its previous one; a receipt owned by another save aborts with an IdentityException.
     */
    private Set<UUID> protectedIds(PrimaryLobbyOwnership owner,
            PrimaryLobbyTransactionIndex index) throws IOException {
        var result = new HashSet<UUID>();
        var stable = store.lastStable();
        for (var receipt : new PrimaryLobbyReceipt[] { store.installed(), store.lastReady(),
                stable == null ? null : stable.installation() }) {
            if (receipt != null) {
                if (!owner.ownerId().equals(receipt.saveOwnerId())) {
                    throw invalid("Foreign primary lobby receipt");
                }
                result.add(receipt.installationId());
            }
        }
        UUID active = index.activeInstallationId();
        if (active != null) {
            result.add(active);
            var previous = store.transaction(owner, active).progress().previous();
            if (previous != null) {
                result.add(previous.installationId());
            }
        }
        return result;
    }

    private static List<Payload> inspectPayloads(Path directory, boolean transaction,
            IoCancellation cancellation) throws IOException {
        var result = new ArrayList<Payload>();
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path child : paths.sorted().toList()) {
                cancellation.check();
                String name = child.getFileName().toString();
                // Journal files are skipped only when listing a transaction directory, not the
                // archive.
                if (transaction && List.of("transaction.json", "cleanup.json",
                        "staging-plan.json", "staging-plan-pages").contains(name)) {
                    continue;
                }
                if (PAYLOADS.contains(name)) {
                    result.add(new Payload(name, PrimaryLobbyFiles.treeDigest(child,
                            cancellation), true));
                } else if (isLegacySlot(name)) {
                    PrimaryLobbyFiles.checkFile(child);
                    result.add(new Payload(name, LobbyCopyPlan.digest(child, cancellation), false));
                } else {
                    throw invalid("Unclassified primary lobby payload " + child);
                }
            }
        }
        return result;
    }

    static boolean isLegacySlot(String name) {
        // Matches names such as .lobby-a1B2.tmp; at least one letter or digit is required, so
        // .lobby-.tmp fails.
        return name.matches("\\.lobby-[A-Za-z0-9]+\\.tmp");
    }

    private static void movePayload(Path source, Path target, boolean directory)
            throws IOException {
        if (directory) {
            PrimaryLobbyFiles.move(source, target);
        } else {
            // A single file is renamed atomically and both parents are forced so the rename
            // survives a crash.
            PrimaryLobbyFiles.checkFile(source);
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            DurableFiles.forceDirectory(target.getParent());
            DurableFiles.forceDirectory(source.getParent());
        }
    }

    private static IOException invalid(String message) {
        return new PrimaryLobbyInstaller.IdentityException(message);
    }
}
