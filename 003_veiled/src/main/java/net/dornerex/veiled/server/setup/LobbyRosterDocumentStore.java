/*
 * Stores the committed roster preferences in one JSON file and replaces it through a
 * crash-recoverable sequence. A .previous copy of the old bytes and a .recovery record holding
 * both the old and the new JSON sit beside it. open takes an exclusive lock on a .lock file,
 * migrates from the legacy waiting roster when none of the three files exists, resolves any
 * leftover recovery record and loads the advisory known-player names. write checks that the file
 * still holds the expected prior version, stages the candidate, records the intent, moves the
 * candidate into place and clears the intent; recover and reconcile later decide which version
 * survived an interrupted write.
 */
package net.dornerex.veiled.server.setup;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.VersionedJsonEnvelope;
import net.dornerex.veiled.infrastructure.world.storage.DurableFiles;

public final class LobbyRosterDocumentStore implements AutoCloseable {
    private static final int MAX_DOCUMENT_BYTES = 16 * 1024 * 1024;
    private static final String RECOVERY_TYPE = "veiled-lobby-roster-recovery";
    private static final Set<String> RECOVERY_FIELDS = Set.of("prior", "candidate");
    /**
     * Wrapping two empty objects measures the envelope, and subtracting 4 removes their two "{}"
     * pairs, so the limit is two full documents plus the envelope overhead.
     */
    private static final int MAX_RECOVERY_BYTES = MAX_DOCUMENT_BYTES * 2
            + recoveryDocument(new JsonObject(), new JsonObject()).toString().length() - 4;

    private final Path file;
    private final Path previous;
    private final Path recovery;
    /**
     * The lock on this open channel marks the process as owner, and closing the channel releases
     * it.
     */
    private java.nio.channels.FileChannel ownership;

    /**
     * Committed means the candidate is in the file and PriorRetained means the prior is.
     * NotCommitted means the write failed before any recovery record could exist. Uncertain means
     * neither outcome could be confirmed.
     */
    public sealed interface WriteResult
            permits WriteResult.Committed, WriteResult.PriorRetained, WriteResult.NotCommitted,
            WriteResult.Uncertain {
        record Committed(UUID commitId) implements WriteResult {
        }

        record PriorRetained(UUID commitId) implements WriteResult {
        }

        record NotCommitted(IOException cause) implements WriteResult {
        }

        record Uncertain(IOException cause) implements WriteResult {
        }
    }

    /** Adjacent prior/candidate pair for exact recovery. */
    record Recovery(LobbyRosterDocument prior, LobbyRosterDocument candidate) {
        /**
         * A recovery record whose pair is not a valid next step is rejected when it is decoded.
         */
        Recovery {
            Objects.requireNonNull(prior);
            Objects.requireNonNull(candidate);
            requireNext(prior, candidate);
        }
    }

    private record Snapshot(byte[] bytes, JsonObject wire, LobbyRosterDocument value) {
    }

    private record RecoveryDocument(Recovery value, JsonObject prior, JsonObject candidate) {
    }

    public record Opened(LobbyRosterDocumentStore store, LobbyRosterDocument committed,
            KnownPlayerDirectory.Store names, List<KnownPlayerDirectory.Identity> identities) {
    }

    LobbyRosterDocumentStore(Path file) {
        this.file = file.toAbsolutePath().normalize();
        this.previous = this.file.resolveSibling(this.file.getFileName() + ".previous");
        this.recovery = this.file.resolveSibling(this.file.getFileName() + ".recovery");
    }

    /**
     * The files live in the legacy roster's folder. If the lock or opening fails, the lock is
     * released and the original failure is rethrown, with any release failure attached as
     * suppressed.
     */
    public static Opened open(WaitingRosterStore legacy) throws IOException {
        var folder = legacy.path().toAbsolutePath().normalize().getParent();
        var store = new LobbyRosterDocumentStore(folder.resolve("roster-preferences.json"));
        try {
            store.claimOwnership();
            return store.openFiles(legacy, new KnownPlayerDirectory.Store(folder.resolve("known-players.json")));
        } catch (IOException | RuntimeException failure) {
            try {
                store.close();
            } catch (IOException releaseFailure) {
                // Preserve the original failure; release is best effort during open rollback.
                failure.addSuppressed(releaseFailure);
            }
            throw failure;
        }
    }

    private Opened openFiles(WaitingRosterStore legacy, KnownPlayerDirectory.Store names) throws IOException {
        // Migration is skipped whenever a recovery record or previous copy exists, so an
        // interrupted write is not treated as a first start.
        if (!exists(file) && !exists(recovery) && !exists(previous)) {
            // Migrate from the legacy waiting roster on first start.
            var entries = legacy.load().entries();
            try {
                var identities = entries.stream()
                        .map(entry -> new KnownPlayerDirectory.Identity(entry.playerId(),
                                entry.lastKnownName(), 0))
                        .toList();
                if (!identities.isEmpty()) names.write(identities);
            } catch (IOException unavailable) {
                Veiled.LOGGER.warn("Could not migrate advisory known-player names", unavailable);
            }
            var migrated = new LobbyRosterDocument(UUID.randomUUID(), 0, UUID.randomUUID(), "0".repeat(64),
                    entries.stream().filter(entry -> entry.state() != JoinState.UNDECIDED).toList());
            replace(file, LobbyRosterDocumentCodec.encode(migrated).toString());
            // Reading the file back through the full decoder confirms that the migrated document
            // round-trips.
            if (!migrated.equals(load())) throw new IOException("Migrated roster preferences failed validation");
        }
        // This also runs right after migration, so any recovery record is resolved before a value
        // is returned.
        LobbyRosterDocument current = recover();
        List<KnownPlayerDirectory.Identity> identities;
        try {
            identities = names.load();
        } catch (IOException failure) {
            // Names are advisory; startup continues without them.
            Veiled.LOGGER.warn("Known player directory could not be loaded; existing data will be retained", failure);
            identities = List.of();
        }
        return new Opened(this, current, names, identities);
    }

    private void claimOwnership() throws IOException {
        DurableFiles.createDirectories(file.getParent());
        var lock = file.resolveSibling(file.getFileName() + ".lock");
        ownership = java.nio.channels.FileChannel.open(lock, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, java.nio.file.LinkOption.NOFOLLOW_LINKS);
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it; both are reported as
            // another owner.
            var held = ownership.tryLock();
            if (held == null) throw new IOException("Another server owns these roster preferences");
        } catch (java.nio.channels.OverlappingFileLockException failure) {
            throw new IOException("Another server owns these roster preferences", failure);
        }
    }

    @Override
    public void close() throws IOException {
        // A second call does nothing because the field is cleared.
        if (ownership != null) {
            ownership.close();
            ownership = null;
        }
    }

    /** Resolves any pending recovery record and returns the committed preferences. */
    public LobbyRosterDocument recover() throws IOException {
        if (!exists(recovery)) return load();
        RecoveryDocument intent = readRecovery();
        // The record is reconciled against its own pair, so the file must equal its prior or
        // candidate JSON; anything else is Uncertain and stops startup.
        WriteResult result = reconcile(intent.value(), intent);
        if (result instanceof WriteResult.Uncertain uncertain) {
            throw new IOException("Roster preferences require storage repair before startup", uncertain.cause());
        }
        return result instanceof WriteResult.Committed ? intent.value().candidate() : intent.value().prior();
    }

    /** Replaces prior with candidate, recording a recovery intent before the final move. */
    public WriteResult write(LobbyRosterDocument prior, LobbyRosterDocument candidate) {
        // An invalid revision step throws instead of returning a result.
        requireNext(prior, candidate);
        Snapshot observed;
        try {
            // A pending record from an earlier write is resolved first. The file must then still
            // equal prior; otherwise the result is Uncertain and nothing is overwritten.
            recover();
            observed = snapshot();
            if (!prior.equals(observed.value())) {
                return new WriteResult.Uncertain(new IOException("Unexpected roster preferences before write"));
            }
        } catch (IOException failure) {
            return new WriteResult.Uncertain(failure);
        }
        boolean intentEstablished = false;
        Path staging = null;
        try {
            JsonObject candidateWire = LobbyRosterDocumentCodec.encode(candidate);
            staging = stage(file, candidateWire.toString().getBytes(StandardCharsets.UTF_8));
            replace(previous, observed.bytes());
            // From here a failure may leave a recovery record behind, for instance when its move
            // succeeds but the directory flush fails, so failures become Uncertain.
            intentEstablished = true;
            // The record is durable before the final move, so a crash after the move is recognised
            // later by matching the file to the candidate JSON.
            replace(recovery, recoveryDocument(observed.wire(), candidateWire).toString());
            Files.move(staging, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            DurableFiles.forceDirectory(file.getParent());
            clearRecovery();
            return new WriteResult.Committed(candidate.commitId());
        } catch (IOException failure) {
            return intentEstablished ? new WriteResult.Uncertain(failure)
                    : new WriteResult.NotCommitted(failure);
        } finally {
            // After a successful move the staging path is gone, and the delete does nothing.
            cleanup(staging);
        }
    }

    /** Determines whether an interrupted write left the prior or the candidate state in place. */
    public WriteResult reconcile(LobbyRosterDocument prior, LobbyRosterDocument candidate) {
        try {
            // Both documents must form a valid step, or the Recovery constructor throws.
            return reconcile(new Recovery(prior, candidate), exists(recovery) ? readRecovery() : null);
        } catch (IOException failure) {
            return new WriteResult.Uncertain(failure);
        }
    }

    private WriteResult reconcile(Recovery expected, RecoveryDocument intent) {
        try {
            if (intent != null && !intent.value().equals(expected)) {
                throw new IOException("Roster recovery record differs from accepted operation");
            }
            var observed = snapshot();
            // With a record, the file's JSON is compared with the recorded JSON; without one, the
            // decoded values are compared. Distinct commit IDs let at most one side match.
            boolean committed = intent == null ? observed.value().equals(expected.candidate())
                    : observed.wire().equals(intent.candidate());
            boolean retained = intent == null ? observed.value().equals(expected.prior())
                    : observed.wire().equals(intent.prior());
            if (!committed && !retained) throw new IOException("Unrecognized roster preferences");
            // Flushing before the record is deleted makes the chosen outcome durable once the
            // record is gone.
            DurableFiles.forceFile(file);
            DurableFiles.forceDirectory(file.getParent());
            clearRecovery();
            return committed ? new WriteResult.Committed(expected.candidate().commitId())
                    : new WriteResult.PriorRetained(expected.prior().commitId());
        } catch (IOException failure) {
            return new WriteResult.Uncertain(failure);
        }
    }

    private LobbyRosterDocument load() throws IOException {
        return snapshot().value();
    }

    private Snapshot snapshot() throws IOException {
        try (var input = Files.newInputStream(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past the limit detects an oversize file without loading the rest:
            // exactly 16 MiB passes, and one byte more fails.
            byte[] bytes = input.readNBytes(MAX_DOCUMENT_BYTES + 1);
            if (bytes.length > MAX_DOCUMENT_BYTES) {
                throw new IOException("Roster document is too large");
            }
            var wire = StrictJson.parse(bytes);
            return new Snapshot(bytes, wire, LobbyRosterDocumentCodec.decode(wire));
        }
    }

    private RecoveryDocument readRecovery() throws IOException {
        var source = StrictJson.parse(AtomicDocumentStore.readBytes(
                recovery, MAX_RECOVERY_BYTES).orElseThrow(() -> new IOException("Roster recovery record disappeared")));
        var object = VersionedJsonEnvelope.unwrapOrLegacy(source, RECOVERY_TYPE, RECOVERY_FIELDS);
        // Checking that prior and candidate are the only members, and that both are objects, keeps
        // decoding from seeing a missing or malformed side.
        if (!object.keySet().equals(RECOVERY_FIELDS)
                || !object.get("prior").isJsonObject() || !object.get("candidate").isJsonObject()) {
            throw new IOException("Invalid roster recovery record");
        }
        try {
            var prior = object.getAsJsonObject("prior");
            var candidate = object.getAsJsonObject("candidate");
            return new RecoveryDocument(new Recovery(LobbyRosterDocumentCodec.decode(prior),
                    LobbyRosterDocumentCodec.decode(candidate)), prior, candidate);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid roster recovery record", invalid);
        }
    }

    /**
     * This is also called during class initialisation with two empty objects to size
     * MAX_RECOVERY_BYTES.
     */
    private static JsonObject recoveryDocument(JsonObject prior, JsonObject candidate) {
        var payload = new JsonObject();
        payload.add("prior", prior);
        payload.add("candidate", candidate);
        return VersionedJsonEnvelope.wrap(RECOVERY_TYPE, payload);
    }

    private void clearRecovery() {
        try {
            // A failed delete is only logged, because the outcome is already durable and a
            // leftover record is reconciled again by the next recover.
            if (Files.deleteIfExists(recovery)) DurableFiles.forceDirectory(recovery.getParent());
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Could not clean up resolved roster recovery record", failure);
        }
    }

    private static void requireNext(LobbyRosterDocument prior, LobbyRosterDocument candidate) {
        // Example: prior revision 4 allows only candidate revision 5 with a different commit ID;
        // incrementExact throws at Long.MAX_VALUE.
        if (candidate.preferenceRevision() != Math.incrementExact(prior.preferenceRevision())
                || candidate.commitId().equals(prior.commitId())) {
            throw new IllegalArgumentException("Invalid next roster commit identity");
        }
    }

    static boolean exists(Path path) {
        return Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * KnownPlayerDirectory.Store also writes through this overload, so its file gets the same
     * staged atomic replacement and the 16 MiB limit.
     */
    static void replace(Path path, String content) throws IOException {
        replace(path, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void replace(Path path, byte[] content) throws IOException {
        Path staging = stage(path, content);
        try {
            // The atomic move shows readers either the old content or the new, and the directory
            // flush makes the renamed entry durable.
            Files.move(staging, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            DurableFiles.forceDirectory(path.getParent());
        } finally {
            cleanup(staging);
        }
    }

    private static Path stage(Path path, byte[] content) throws IOException {
        // Only targets ending in .recovery get the larger recovery limit.
        int limit = path.getFileName().toString().endsWith(".recovery")
                ? MAX_RECOVERY_BYTES : MAX_DOCUMENT_BYTES;
        if (content.length > limit) throw new IOException("Roster document is too large");
        DurableFiles.createDirectories(path.getParent());
        // The temporary file is created in the target's folder, so the atomic move stays within
        // one file system.
        Path staging = Files.createTempFile(path.getParent(), ".roster-", ".part");
        try {
            Files.write(staging, content);
            // Flushing the contents before the move keeps a crash from exposing a renamed but
            // partial file.
            DurableFiles.forceFile(staging);
            return staging;
        } catch (IOException failure) {
            cleanup(staging);
            throw failure;
        }
    }

    private static void cleanup(Path staging) {
        if (staging == null) return;
        try {
            Files.deleteIfExists(staging);
        } catch (IOException failure) {
            Veiled.LOGGER.warn("Could not clean up roster staging file", failure);
        }
    }
}
