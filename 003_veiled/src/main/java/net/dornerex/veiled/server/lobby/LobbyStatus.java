/*
 * Immutable snapshot of the lobby's lifecycle, release ids, stability, preparation stage and
 * attempt generation, with a derived translation key.
 */
package net.dornerex.veiled.server.lobby;

import java.util.Locale;

public record LobbyStatus(
        LobbyStatus.Lifecycle lifecycle,
        String installedRelease,
        String readyRelease,
        String stableRelease,
        PublicLobbyCoordinator.Stability stability,
        LobbyPreparationStage stage,
        long generation) {
    public enum Lifecycle {
        DISABLED,
        PREPARING,
        READY,
        CLEANING,
        RETRY_WAIT,
        RECOVERY_REQUIRED,
        STOPPING,
        STOPPED
    }

    public String publicReasonKey() {
        // Locale.ROOT keeps lowercasing independent of the system locale; RETRY_WAIT yields
        // lobby.veiled.status.retry_wait.
        return "lobby.veiled.status." + this.lifecycle.name().toLowerCase(Locale.ROOT);
    }
}
