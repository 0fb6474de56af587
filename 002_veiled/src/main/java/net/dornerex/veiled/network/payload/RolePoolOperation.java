/*
 * Names the two operations RolePoolOperationPayload carries; their ordinals are the wire ids, so
 * their order matters.
 */
package net.dornerex.veiled.network.payload;

public enum RolePoolOperation {
    ENABLE_ALL,
    DISABLE_ALL
}
