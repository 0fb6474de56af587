/*
 * Holds one committed version of the roster preferences. Construction rejects missing IDs, a
 * malformed operation digest, a negative revision, invalid entries and any entry still in
 * UNDECIDED state, so only explicit choices are stored.
 */
package net.dornerex.veiled.server.setup;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.hosting.catalogue.archive.PackagePaths;

public record LobbyRosterDocument(
        UUID commitId,
        long preferenceRevision,
        UUID operationId,
        String operationDigest,
        List<WaitingRoster.Entry> preferences) {
    public LobbyRosterDocument {
        Objects.requireNonNull(commitId);
        Objects.requireNonNull(operationId);
        PackagePaths.requireHash(operationDigest);
        if (preferenceRevision < 0) throw new IllegalArgumentException("Negative preference revision");
        // The copy is made before validation, so the list that was checked is the one stored.
        preferences = List.copyOf(preferences);
        WaitingRoster.validateEntries(preferences);
        if (preferences.stream().anyMatch(entry -> entry.state() == JoinState.UNDECIDED)) {
            throw new IllegalArgumentException("Automatic participation has no explicit preference");
        }
    }
}
