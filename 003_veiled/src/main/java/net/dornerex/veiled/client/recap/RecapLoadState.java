/*
 * The load stages of a recap entry, ending in ready or in one of two failure states.
 */
package net.dornerex.veiled.client.recap;

public enum RecapLoadState {
    PREPARING, REQUESTING, RECEIVING, DECODING, READY, RETRY_WAIT,
    FAILED_RETRYABLE, FAILED_FINAL;

    /**
     * True for retryable and final failures alike.
     */
    public boolean failed() {
        return this == FAILED_RETRYABLE || this == FAILED_FINAL;
    }
}
