/*
 * Produces item request UUIDs whose timestamp follows the server clock. bind() records the server
 * milliseconds from the scope together with the local nanoTime at that moment, and create() adds
 * the local time elapsed since then.
 */
package net.dornerex.veiled.client.network;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.transaction.ItemRequestIds;

/**
 * Creates item request identifiers with server-time ordering during a session.
 */
public final class ClientItemRequestIds {
    private static long serverMillis, anchorNanos;

    private ClientItemRequestIds() {
    }

    static void bind(long timestamp) {
        serverMillis = timestamp;
        anchorNanos = System.nanoTime();
    }

    static void clear() {
        serverMillis = 0;
        anchorNanos = 0;
    }

    public static UUID create() {
        // While unbound or cleared, falls back to the default generator. For example, bound at
        // 1000 ms and called 250,000,000 ns later, it stamps 1250.
        return serverMillis == 0 ? ItemRequestIds.create() : ItemRequestIds.createAt(
                serverMillis + ((System.nanoTime() - anchorNanos) / 1_000_000));
    }
}
