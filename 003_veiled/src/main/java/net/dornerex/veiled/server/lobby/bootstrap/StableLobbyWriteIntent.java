/*
 * Pairs the stable receipt expected to be current with a new candidate receipt built from a health
 * checkpoint of the same installation. The candidate gets a fresh random operation id and takes
 * generation, policy revision, required healthy time and host validation from the checkpoint.
 * StableLobbyReceipt's own checks therefore also apply to the checkpoint's values, and a bad value
 * fails construction with IllegalArgumentException.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.UUID;

import net.dornerex.veiled.server.lobby.LobbyHealthCheckpoint;

/** Unique installation-scoped stable-receipt replacement intent. */
public final class StableLobbyWriteIntent {
    private final StableLobbyReceipt expected;
    private final StableLobbyReceipt candidate;

    StableLobbyWriteIntent(
            final PrimaryLobbyReceipt installed,
            final StableLobbyReceipt expected,
            final LobbyHealthCheckpoint checkpoint
    ) {
        // A checkpoint can only be trusted within the exact installation that produced it.
        if (!installed.installationId().equals(checkpoint.installationId()))
            throw new IllegalArgumentException(
                    "Primary lobby checkpoint does not match its installation"
            );
        // Stored without any check; it is the receipt that the replacement expects to find.
        this.expected = expected;
        candidate = new StableLobbyReceipt(
                installed,
                UUID.randomUUID(),
                checkpoint.generation(),
                checkpoint.policyRevision(),
                checkpoint.requiredHealthyNanos(),
                checkpoint.hostValidation()
        );
    }

    /**
     * Read from the candidate, whose installation is always installed, the installation the
     * checkpoint was matched against.
     */
    public UUID installationId() {
        return candidate.installation().installationId();
    }

    StableLobbyReceipt expected() {
        return expected;
    }

    StableLobbyReceipt candidate() {
        return candidate;
    }
}
