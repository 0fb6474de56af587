/*
 * Keeps the public lobby selection in a JSON document beside a legacy properties file, and imports
 * the legacy file once when no document exists yet. Reads go through an AtomicDocumentStore capped
 * at 64 KiB. At startup with a release store, an existing document is passed through reconcile. A
 * legacy-only state is instead backed up under its SHA-256, turned into a revision-0 document and
 * written. Later changes go through prepare and then write or reconcile. Every committed snapshot
 * becomes a PublicLobbyConfig that carries the snapshot for the next prepare.
 */
package net.dornerex.veiled.server.lobby.selection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.archive.PackageHashes;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PublicLobbyConfig;

public final class LobbySelectionStore {
    /**
     * The JSON document is capped at 64 KiB, while the legacy properties file may be read up to 1
     * MiB.
     */
    private static final int MAX_BYTES = 64 * 1024, MAX_PROPERTIES = 1024 * 1024;
    private final Path legacyPath, documentPath;
    private final AtomicDocumentStore<LobbySelectionDocument> document;

    public LobbySelectionStore(Path properties) { this(properties, new AtomicDocumentStore.FileOperations() {}); }
    LobbySelectionStore(Path properties, AtomicDocumentStore.FileOperations files) {
        legacyPath = properties;
        // The document is derived from the configured properties path, so it always lands in the
        // same directory as the legacy file.
        documentPath = properties.resolveSibling("lobby-selection.json");
        document = new AtomicDocumentStore<>(documentPath, MAX_BYTES, LobbySelectionCodec::decode, files);
    }

    /**
     * Passing null skips both the startup reconcile and the import. The call only reads: the
     * document if present, otherwise the legacy file decoded in memory, or an empty byte array
     * when that file is absent.
     */
    public PublicLobbyConfig readConfig() throws IOException { return loadOrImport(null); }
    public PublicLobbyConfig loadOrImport(LobbyReleaseStore constitutions) throws IOException {
        var current = read();
        if (current.isPresent()) { var snapshot = current.orElseThrow();
            if (constitutions == null) return config(snapshot);
            // The stored bytes are resubmitted under their own commit id, with the current
            // snapshot as the expected prior, and handed to reconcile. Any outcome other than
            // committed is rethrown by requireCommitted.
            return requireCommitted(document.reconcile(document.prepare("lobby-selection-startup", snapshot.value().commitId(), current, snapshot.bytes()))); }
        var legacyBytes = AtomicDocumentStore.readBytes(legacyPath, MAX_PROPERTIES);
        var legacy = LobbySelectionCodec.decodeLegacy(legacyBytes.orElse(new byte[0]));
        // With no legacy file, or with no release store, the decoded legacy values are returned
        // and nothing is written.
        if (legacyBytes.isEmpty() || constitutions == null) return legacy;
        var bytes = legacyBytes.orElseThrow(); var legacyHash = PackageHashes.sha256(bytes);
        // The original legacy bytes are retained under lobby-selection-import as
        // <sha256>.properties before the import document is written.
        new AtomicDocumentStore<>(legacyPath, MAX_PROPERTIES, LobbySelectionCodec::decodeLegacy).retainBackup(documentPath.resolveSibling("lobby-selection-import").resolve(legacyHash + ".properties"), bytes);
        Optional<LobbySelectionDocument.Target> target = Optional.empty();
        // An empty legacy release id leaves the target empty.
        if (!legacy.release().isEmpty()) {
            try {
                // A release the store can read is pinned by its document identity. If reading it
                // throws IOException, the target falls back to the legacy id.
                target = Optional.of(new LobbySelectionDocument.Target.Pinned(constitutions.readDocument(legacy.release()).identity()));
            } catch (IOException unreadable) {
                // An unreadable release keeps its legacy id instead of a pinned identity
                target = Optional.of(new LobbySelectionDocument.Target.LegacyId(legacy.release()));
            }
        }
        // Revision 0 with a fresh random commit id. The legacy hash is recorded here, and prepare
        // copies it into every later revision.
        var imported = new LobbySelectionDocument(1, UUID.randomUUID(), 0L, legacy.enabled(), target, legacy.stabilityMillis(), Optional.of(legacyHash));
        // Written with no expected prior; a result that is not committed throws.
        return requireCommitted(document.write(document.prepare("lobby-selection-import", imported.commitId(), Optional.empty(), LobbySelectionCodec.encode(imported))));
    }

    /**
     * Committed results become a config; NotCommitted and Unresolved both rethrow their stored
     * cause.
     */
    private static PublicLobbyConfig requireCommitted(DurableWriteResult<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> result) throws IOException { return switch (result) { case DurableWriteResult.Committed<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> committed -> config(committed.value()); case DurableWriteResult.NotCommitted<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> rejected -> throw rejected.cause(); case DurableWriteResult.Unresolved<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> uncertain -> throw uncertain.cause(); }; }
    Optional<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> read() throws IOException { return document.read(); }
    AtomicDocumentStore.Attempt<LobbySelectionDocument> prepare(UUID operationId, LobbySelectionState desired, PublicLobbyConfig confirmed) throws IOException {
        var prior = confirmed.selectionDocument();
        // incrementExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE. With no
        // confirmed snapshot the new revision is 1, and after revision 4 it is 5.
        var revision = Math.incrementExact(prior.map(snapshot -> snapshot.value().revision()).orElse(0L));
        // The operation id doubles as the commit id, and the legacy hash is carried forward
        // unchanged from the prior snapshot.
        var candidate = new LobbySelectionDocument(1, operationId, revision, desired.enabled(), desired.target(), desired.stabilityMillis(), prior.flatMap(snapshot -> snapshot.value().legacySourceSha256()));
        return document.prepare("lobby-selection", operationId, prior, LobbySelectionCodec.encode(candidate));
    }
    DurableWriteResult<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> write(AtomicDocumentStore.Attempt<LobbySelectionDocument> attempt) { return document.write(attempt); }
    DurableWriteResult<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> reconcile(AtomicDocumentStore.Attempt<LobbySelectionDocument> attempt) { return document.reconcile(attempt); }
    /**
     * The snapshot travels inside the config, so a later prepare can use it as the expected prior
     * and base revision.
     */
    static PublicLobbyConfig config(AtomicDocumentStore.Snapshot<LobbySelectionDocument> snapshot) { var value = snapshot.value().config(); return new PublicLobbyConfig(value.enabled(), value.release(), value.stabilityMillis(), value.pinnedIdentity(), Optional.of(snapshot)); }
}
