/*
 * Seals lobby releases into the release store and keeps track of seals whose outcome is not yet
 * known. prepare() builds and checks a release document, publish() commits it under the store's
 * write lock while a temporary pin holds its artifacts, and reconcile() settles an earlier
 * unresolved seal by operation id. apply() is the shared tail: an unresolved outcome is remembered
 * and its artifacts retained under a per-release owner, while any other outcome clears both.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.lifecycle.ResourceCleanup;
import net.dornerex.veiled.infrastructure.persistence.DurableWriteResult;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot;

final class LobbySealOperations {
    private final LobbyReleaseStore store;
    private final LobbyReleaseCommitter committer;
    private final SpatialArtifactPins pins;
    /**
     * Unresolved seal attempts by release id; touched only inside store.writeLocked callbacks, and
     * a listed id blocks new publishes until reconciled.
     */
    private final Map<String, LobbyReleaseCommitter.Attempt> unresolved = new HashMap<>();

    LobbySealOperations(final LobbyReleaseStore store, final SpatialArtifactPins pins) {
        this.store = store;
        this.pins = pins;
        // The committer gets an anonymous FileOperations that overrides nothing.
        committer = new LobbyReleaseCommitter(store, new LobbyReleaseCommitter.FileOperations() {
        });
    }

    LobbyReleaseCodec.Document prepare(
            final String releaseId,
            final MapDefinition definition,
            final PrimaryLobbyHostContract host,
            final HostContentSnapshot content) throws IOException {
        final LobbyRelease release = this.store.snapshot(releaseId, definition, host, content);
        PrimaryLobbyCompatibility.require(host, content, release, this.store.runtimeStem(release));
        // Encoding then decoding makes the returned document the form read back from its encoding,
        // not the in-memory release.
        return LobbyReleaseCodec.decode(releaseId, LobbyReleaseCodec.encode(release));
    }

    DurableWriteResult<LobbyReleaseCodec.Document> publish(
            final UUID operationId,
            final LobbyReleaseCodec.Document document) throws IOException {
        final String releaseId = document.release().releaseId();
        final var identity = document.identity();
        // Pinned before taking the lock and closed on every path; on failure the close happens
        // alongside the rethrown error.
        final var pin = this.pins.pin(identity.templateId(), identity.artifactRevision());
        final DurableWriteResult<LobbyReleaseCodec.Document> result;
        try {
            result = this.store.writeLocked(() -> {
                if (this.unresolved.containsKey(releaseId)) {
                    throw new IOException("Reconcile the unresolved seal for " + releaseId);
                }
                this.store.verify(document.release());
                final LobbyReleaseCommitter.Attempt attempt = this.committer.prepare(operationId, document);
                return this.apply(releaseId, attempt, this.committer.seal(attempt));
            });
        } catch (final IOException | RuntimeException | Error failure) {
            ResourceCleanup.closeAfterFailure(pin, failure);
            throw failure;
        }
        try {
            // A failed close after a finished seal is only logged; the seal result is still
            // returned.
            pin.close();
        } catch (final Exception failure) {
            Veiled.LOGGER.warn("Could not release temporary seal retention for {}", releaseId, failure);
        }
        return result;
    }

    DurableWriteResult<LobbyReleaseCodec.Document> reconcile(final String releaseId, final UUID operationId)
            throws IOException {
        return this.store.writeLocked(() -> {
            final LobbyReleaseCommitter.Attempt attempt = this.unresolved.get(releaseId);
            // Both release id and operation id must match, so a different operation id cannot
            // settle this seal.
            if (attempt == null || !attempt.identity().operationId().equals(operationId)) {
                throw new IOException("Unknown seal operation");
            }
            return this.apply(releaseId, attempt, this.committer.reconcile(attempt, null));
        });
    }

    private DurableWriteResult<LobbyReleaseCodec.Document> apply(
            final String releaseId,
            final LobbyReleaseCommitter.Attempt attempt,
            final DurableWriteResult<LobbyReleaseCodec.Document> result) {
        // One owner name per release path, shared by the retain on an unresolved outcome and the
        // clearing retain on any later outcome.
        final String retentionOwner = "lobby-release-seal:" + this.store.path(releaseId);
        if (result instanceof DurableWriteResult.Unresolved) {
            this.unresolved.put(releaseId, attempt);
            final var identity = attempt.candidate().identity();
            this.pins.retain(
                    retentionOwner,
                    Set.of(new SpatialArtifactPins.ArtifactKey(identity.templateId(), identity.artifactRevision())),
                    false);
        } else {
            if (result instanceof DurableWriteResult.Committed) {
                // Only a committed result rebuilds the inventory; other settled results just drop
                // the unresolved entry and the retention.
                this.store.inventory().rebuild(new IoCancellation());
            }
            this.unresolved.remove(releaseId);
            this.pins.retain(retentionOwner, Set.of(), true);
        }
        return result;
    }
}
