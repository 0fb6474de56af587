/*
 * Lease lifecycle kinds; WorldLease allows SERVER_PRIMARY only for lobbies.
 */
package net.dornerex.veiled.infrastructure.world;

public enum WorldLifecycleOwnership {
    DISPOSABLE_RUNTIME,
    SERVER_PRIMARY
}
