package net.dornerex.veiled.acoustic;

/**
 * Selects whether distance fields are searched on the tick thread or by the injected worker.
 */
public enum AcousticSearchMode {
    /** Builds every required field synchronously and immediately publishes a complete current-tick frame. */
    SYNCHRONOUS_INDEXED,
    /** Searches fields on the worker; results are kept only if portal revision and mode are unchanged. */
    ASYNCHRONOUS_INDEXED
}
