/*
 * Reasons carried by RecapUnavailablePayload, sent by ordinal.
 */
package net.dornerex.veiled.network.recap;

public enum RecapUnavailableReason {
    NOT_READY, EXPIRED, UNSUPPORTED, FAILED, UNAUTHORISED, BUSY
}
