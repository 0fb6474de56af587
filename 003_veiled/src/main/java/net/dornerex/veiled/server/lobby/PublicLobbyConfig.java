/*
 * Holds the public lobby selection: the enabled flag, the selected release, the stability period
 * in milliseconds, an optional pinned identity and an optional stored selection snapshot. The
 * compact constructor validates each combination, and the shorter constructors fill defaults: no
 * pin, no document and 30000 ms. Both static loaders hand reading to LobbySelectionStore at the
 * given path.
 */
package net.dornerex.veiled.server.lobby;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import net.dornerex.veiled.config.model.LobbyStability;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionDocument;
import net.dornerex.veiled.server.lobby.selection.LobbySelectionStore;

/**
 * Public lobby release selection. An empty release means no lobby release is
 * selected, which is only allowed while the lobby is disabled.
 */
public record PublicLobbyConfig(
        boolean enabled, String release, long stabilityMillis,
        Optional<LobbyReleaseIdentity> pinnedIdentity,
        Optional<AtomicDocumentStore.Snapshot<LobbySelectionDocument>> selectionDocument) {
    public PublicLobbyConfig {
        Objects.requireNonNull(pinnedIdentity);
        Objects.requireNonNull(selectionDocument);
        // Rejects a null release, a non-empty invalid ID, an empty release while enabled, and a
        // pin whose release ID differs; enabled true with an empty release throws, while enabled
        // false with an empty release passes.
        if (release == null
                || !release.isEmpty() && !LobbyRelease.validId(release)
                || enabled && release.isEmpty()
                || pinnedIdentity.filter(identity -> !identity.releaseId().equals(release)).isPresent()) {
            throw new IllegalArgumentException("Invalid lobby release ID");
        }
        // The range check for the stability period is left to `LobbyStability.require`.
        LobbyStability.require(stabilityMillis);
    }

    public PublicLobbyConfig(boolean enabled, String release, long stabilityMillis) {
        this(enabled, release, stabilityMillis, Optional.empty());
    }

    public PublicLobbyConfig(
            boolean enabled, String release, long stabilityMillis,
            Optional<LobbyReleaseIdentity> pinnedIdentity) {
        this(enabled, release, stabilityMillis, pinnedIdentity, Optional.empty());
    }

    public PublicLobbyConfig(boolean enabled, String release) {
        this(enabled, release, 30_000L);
    }

    /**
     * Wraps IOException in an unchecked IllegalStateException naming the path; the two-argument
     * `load` instead lets IOException through and goes through `loadOrImport` with the release
     * store.
     */
    public static PublicLobbyConfig load(Path path) {
        try {
            return new LobbySelectionStore(path).readConfig();
        } catch (IOException problem) {
            throw new IllegalStateException(
                    "Cannot read public lobby selection beside " + path, problem);
        }
    }

    public static PublicLobbyConfig load(
            Path path, LobbyReleaseStore releases) throws IOException {
        return new LobbySelectionStore(path).loadOrImport(releases);
    }
}
