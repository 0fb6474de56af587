package net.dornerex.veiled.map.authoring;

/** Stages of a map workspace save. */
public enum EditorSaveState {
    /**
     * Reordering these constants changes their ordinal values.
     */
    IDLE,
    PREPARING,
    CAPTURING,
    COMPILING,
    FLUSHING,
    COPYING,
    COMMITTING,
    FAILED
}
