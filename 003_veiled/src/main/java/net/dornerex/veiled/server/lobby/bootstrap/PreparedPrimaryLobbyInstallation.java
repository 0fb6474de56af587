/*
 * Pairs a selected release id with its installed candidate and stem source id, all three required
 * non-null; release() returns the candidate's release rather than looking up the selected id.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.util.Objects;

import net.dornerex.veiled.server.lobby.LobbyRelease;

/**
 * A selected primary release together with its installed candidate and stem source.
 */
public record PreparedPrimaryLobbyInstallation(String selectedReleaseId, InstalledLobby candidate,
                                               String stemSourceId) {
    public PreparedPrimaryLobbyInstallation {
        Objects.requireNonNull(selectedReleaseId);
        Objects.requireNonNull(candidate);
        Objects.requireNonNull(stemSourceId);
    }

    public LobbyRelease release() {
        return candidate.release();
    }
}
