/*
 * Reports one shutdown attempt: whether world release and ancillary work are done, and each side's
 * failure, if any.
 */
package net.dornerex.veiled.game;

public record ShutdownProgress(
        boolean worldReleaseReady,
        boolean ancillaryComplete,
        RuntimeException worldFailure,
        RuntimeException ancillaryFailure) {
    public boolean complete() {
        return worldReleaseReady && ancillaryComplete;
    }
}
