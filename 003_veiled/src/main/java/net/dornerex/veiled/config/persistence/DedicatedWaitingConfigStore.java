/*
 * Keeps a versioned waiting-configuration document in one file through AtomicDocumentStore, and
 * migrates older files that lack a schema field. open reads the raw bytes and takes one of three
 * paths. A missing file is accepted only when no .previous sibling exists. A schema document is
 * decoded and re-verified through prepareVerification and reconcile. A legacy document is wrapped
 * as revision 0, backed up under a name carrying its SHA-256, and rewritten in the new format.
 * Callers save through prepare, then write, then reconcile when needed. requireCommitted turns
 * each durable result into a snapshot or an exception, logging any warnings first.
 */
package net.dornerex.veiled.config.persistence;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.json.StrictJson;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;

public final class DedicatedWaitingConfigStore {
    private final Path path;
    private final AtomicDocumentStore<WaitingConfigurationDocument> documents;

    public DedicatedWaitingConfigStore(Path path) {
        // Supplies a FileOperations that overrides nothing, so the interface's default methods are
        // used.
        this(path, new AtomicDocumentStore.FileOperations() {
        });
    }

    public DedicatedWaitingConfigStore(
            Path path,
            AtomicDocumentStore.FileOperations files) {
        // Stored in absolute, normalized form so the sibling names built later (.previous and
        // legacy backups) resolve beside the file.
        this.path = path.toAbsolutePath().normalize();

        // Passes 1024 * 1024 to the store, the same figure confirmAbsent uses when reading the
        // .previous file. Decoding goes through WaitingConfigCodec.
        this.documents = new AtomicDocumentStore<>(
                this.path,
                1024 * 1024,
                WaitingConfigCodec::decode,
                files);
    }

    public Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>>
    open() throws IOException {
        Optional<byte[]> existing = documents.readBytes();

        if (existing.isEmpty()) {
            confirmAbsent();
            return Optional.empty();
        }

        byte[] bytes = existing.orElseThrow();
        JsonObject json = StrictJson.parse(bytes);

        // A schema field marks the current format. Such a file is decoded, then confirmed by
        // reconciling an attempt whose bytes equal those read, so open returns only a committed
        // state.
        if (json.has("schema")) {
            AtomicDocumentStore.Snapshot<WaitingConfigurationDocument> current = AtomicDocumentStore.snapshot(
                    bytes,
                    WaitingConfigCodec.decode(json));

            return Optional.of(requireCommitted(reconcile(prepareVerification(current))));
        }

        // Legacy files become schema 1 at revision 0. The commit id is a name-based UUID of the
        // raw bytes, so the same legacy file always gets the same id, and a retried migration
        // repeats the same operation.
        WaitingConfigurationDocument migrated = new WaitingConfigurationDocument(
                1,
                UUID.nameUUIDFromBytes(bytes),
                0L,
                LegacyWaitingConfigDecoder.decode(json),
                null,
                null);

        AtomicDocumentStore.Snapshot<WaitingConfigurationDocument> legacy = AtomicDocumentStore.snapshot(
                bytes,
                migrated);

        // The original bytes are kept beside the file before anything is written, under a name
        // such as waiting.json.legacy-<sha256>.json.
        documents.retainBackup(
                path.resolveSibling(
                        path.getFileName()
                                + ".legacy-"
                                + legacy.sha256()
                                + ".json"),
                bytes);

        AtomicDocumentStore.Attempt<WaitingConfigurationDocument> attempt = prepare(
                Optional.of(legacy),
                migrated);

        DurableWriteResult<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> result = write(attempt);

        // An unresolved write is reconciled once with the same attempt. requireCommitted then
        // throws unless that reconciliation reports a commit.
        if (result instanceof DurableWriteResult.Unresolved) {
            result = reconcile(attempt);
        }

        return Optional.of(requireCommitted(result));
    }

    /**
     * Fresh defaults get a random commit id at revision 0, unlike migration, which derives its id
     * from the file bytes.
     */
    public static WaitingConfigurationDocument defaults() {
        return new WaitingConfigurationDocument(
                1,
                UUID.randomUUID(),
                0L,
                LegacyWaitingConfigDecoder.defaults(),
                null,
                null);
    }

    public AtomicDocumentStore.Attempt<WaitingConfigurationDocument> prepare(
            Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> prior,
            WaitingConfigurationDocument candidate)
            throws IOException {
        // The operation id falls back to the commit id, so a document without one is written under
        // its commit id.
        UUID operation = candidate.operationId() == null
                ? candidate.commitId()
                : candidate.operationId();

        return documents.prepare(
                "waiting-config",
                operation,
                prior,
                WaitingConfigCodec.encode(candidate));
    }

    public DurableWriteResult<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>>
    write(AtomicDocumentStore.Attempt<WaitingConfigurationDocument> attempt) {
        return documents.write(attempt);
    }

    public DurableWriteResult<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>>
    reconcile(AtomicDocumentStore.Attempt<WaitingConfigurationDocument> attempt) {
        return documents.reconcile(attempt);
    }

    /**
     * Rereads the file and compares it with the snapshot last seen. If the file was seen before
     * and is now gone, that is an error. If it was absent both times, it gets the same .previous
     * check as open.
     */
    public Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>>
    reload(Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> prior)
            throws IOException {
        Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> observed = documents.read();

        if (observed.isEmpty()) {
            if (prior.isPresent()) {
                throw new IOException(
                        "Waiting configuration disappeared: "
                                + path);
            }

            confirmAbsent();
            return Optional.empty();
        }

        AtomicDocumentStore.Snapshot<WaitingConfigurationDocument> current = observed.orElseThrow();

        if (prior.isPresent()) {
            AtomicDocumentStore.Snapshot<WaitingConfigurationDocument> saved = prior.orElseThrow();

            // Identical bytes always pass. A changed file must carry both a different commit id
            // and a strictly higher revision. For example, a saved revision 3 against a new file
            // at revision 3 is rejected even when the commit id differs.
            if (!saved.sha256().equals(current.sha256())
                    && (saved.value().commitId()
                    .equals(current.value().commitId())
                    || saved.value().revision()
                    >= current.value().revision())) {
                throw new IOException(
                        "External waiting configuration must have a new "
                                + "commit ID and a higher revision");
            }
        }

        return Optional.of(requireCommitted(reconcile(prepareVerification(current))));
    }

    /**
     * Builds an attempt under the snapshot's own commit id, with that snapshot as the prior and
     * its own bytes as content. Reconciling it confirms what is on disk rather than writing
     * something new.
     */
    public AtomicDocumentStore.Attempt<WaitingConfigurationDocument> prepareVerification(
            AtomicDocumentStore.Snapshot<WaitingConfigurationDocument> current)
            throws IOException {
        return documents.prepare(
                "waiting-config",
                current.value().commitId(),
                Optional.of(current),
                current.bytes());
    }

    /**
     * A missing main file next to a readable .previous sibling is refused instead of being
     * reported as no configuration.
     */
    private void confirmAbsent()
            throws IOException {
        Path previous = path.resolveSibling(path.getFileName() + ".previous");

        if (AtomicDocumentStore.readBytes(
                previous,
                1024 * 1024)
                .isPresent()) {
            throw new IOException(
                    "Waiting configuration is missing with a previous "
                            + "document present: "
                            + path);
        }
    }

    /**
     * Every warning is logged through System.Logger at WARNING before the outcome is examined, so
     * warnings appear even when the result then throws. The switch covers the three result kinds
     * without a default. A committed result yields its snapshot, and the not-committed and
     * unresolved kinds rethrow their causes.
     */
    private static AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>
    requireCommitted(DurableWriteResult<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> result)
            throws IOException {
        result.warnings().forEach(warning -> System.getLogger(
                DedicatedWaitingConfigStore.class.getName())
                .log(
                        System.Logger.Level.WARNING,
                        warning.operation(),
                        warning.cause()));

        return switch (result) {
            case DurableWriteResult.Committed<
                    AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>
                    > committed -> committed.value();
            case DurableWriteResult.NotCommitted<
                    AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>
                    > rejected -> throw rejected.cause();
            case DurableWriteResult.Unresolved<
                    AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>
                    > uncertain -> throw uncertain.cause();
        };
    }
}
