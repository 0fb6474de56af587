/*
 * Result states sent by ordinal, so reordering them changes what peers decode.
 */
package net.dornerex.veiled.network.payload.photography;

public enum PhotographOutcome {
    UPLOAD_REQUIRED,
    PROCESSING,
    SAVED,
    REJECTED
}
