/*
 * Purposes a world lease can serve; only LOBBY may be server-primary.
 */
package net.dornerex.veiled.infrastructure.world;

public enum WorldPurpose {
    MATCH,
    EDIT,
    PREVIEW,
    LOBBY
}
