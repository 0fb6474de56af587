/*
 * Lifecycle of an exposure: reserved, image stored, committed or cancelled.
 */
package net.dornerex.veiled.game.items.photography;

public enum ExposureStatus {
    RESERVED,
    IMAGE_STORED,
    COMMITTED,
    CANCELLED
}
