package net.dornerex.veiled.server.lobby.bootstrap;

import java.io.IOException;

/**
 * A candidate primary-lobby bundle whose content cannot be used. Unlike other I/O failures, it
 * lets the selection fall back to another candidate.
 */
public final class CandidateContentRejected extends IOException {
    public enum Reason {
        ARTIFACT_INVALID,
        ARTIFACT_MISSING,
        HOST_INCOMPATIBLE,
        IDENTITY_CHANGED,
        MANIFEST_INVALID
    }

    /** The reason leads the message, so logged rejections say why, e.g. "ARTIFACT_MISSING: ...". */
    public CandidateContentRejected(Reason reason, String message, Throwable cause) {
        super(reason + ": " + message, cause);
    }
}
