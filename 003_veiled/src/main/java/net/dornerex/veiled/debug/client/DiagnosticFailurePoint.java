package net.dornerex.veiled.debug.client;

/** Where an exception recorded in a diagnostic report was observed. */
public enum DiagnosticFailurePoint {
    /**
     * Names are written as the "point" value in report JSON, so renaming a constant changes the
     * output.
     */
    CLIENT_CRASH, UI_OPEN, HOST_PREPARATION, MAP_CATALOGUE_LOOKUP, HOSTED_MAP_OPERATION, VOICE_SOLVER,
    NAVIGATION_SEARCH, NAVIGATION_ARTIFACT, PHOTO_READBACK_SUBMIT, PHOTO_READBACK_PROCESS,
    PHOTO_ENCODE, PHOTO_UPLOAD, PHOTO_VIEWER, RECAP_TRANSFER, RECAP_DECODE
}
