/*
 * Result of one shutdown attempt; it is complete only when world release is ready and ancillary
 * work is done.
 */
package net.dornerex.veiled.game.session.state;

public record ShutdownProgress(boolean worldReleaseReady, boolean ancillaryComplete,
        RuntimeException worldFailure, RuntimeException ancillaryFailure) {
    public boolean complete() {
        return worldReleaseReady && ancillaryComplete;
    }
}
