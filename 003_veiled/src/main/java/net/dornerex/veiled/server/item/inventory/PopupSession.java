/*
 * Immutable popup session identity, checked on creation: both ids must be non-null, and slot, page
 * and generation must be zero or above.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.UUID;

public record PopupSession(
    UUID sessionId, UUID sourceItemId, int sourceMenuSlot, int page, long generation
) {
    public PopupSession {
        if (sessionId == null || sourceItemId == null || sourceMenuSlot < 0
            || page < 0 || generation < 0L) throw new IllegalArgumentException("Invalid popup session");
    }
}
