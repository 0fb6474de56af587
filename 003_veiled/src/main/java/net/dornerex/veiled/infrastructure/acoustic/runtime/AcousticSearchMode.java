/*
 * Selects whether cache misses are searched inline or on a worker.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

public enum AcousticSearchMode {
    SYNCHRONOUS_INDEXED,
    ASYNCHRONOUS_INDEXED
}
