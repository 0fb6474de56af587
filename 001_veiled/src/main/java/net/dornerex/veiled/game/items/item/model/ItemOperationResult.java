/*
 * Outcome of an item operation: either success with the ids it touched, or rejection with one
 * error and no ids.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.List;
import java.util.UUID;

public record ItemOperationResult(
        Status status, ItemError error, List<UUID> affectedItems) {
    public enum Status { SUCCEEDED, REJECTED }
    public enum ItemError {
        NOT_OWNER, STALE_REVISION, INVALID_PHASE, INCOMPATIBLE_SLOT, SLOT_OCCUPIED,
        MISSING_MATERIAL, INVENTORY_FULL, INVALID_TARGET
    }

    public ItemOperationResult {
        // The copy runs before the check, so a null list throws NullPointerException.
        affectedItems = List.copyOf(affectedItems);
        // Success requires a null error and rejection a non-null one; for example, REJECTED with a
        // null error throws.
        if ((status == Status.SUCCEEDED) != (error == null)) {
            throw new IllegalArgumentException("Result status and error disagree");
        }
    }

    public static ItemOperationResult success(List<UUID> items) {
        return new ItemOperationResult(Status.SUCCEEDED, null, items);
    }

    public static ItemOperationResult rejected(ItemError error) {
        return new ItemOperationResult(Status.REJECTED, error, List.of());
    }
}
