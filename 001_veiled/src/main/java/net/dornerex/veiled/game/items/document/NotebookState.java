package net.dornerex.veiled.game.items.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Attached notebook mapping. A position may be empty, but there are always 20 positions.
 *
 * @param itemId the physical notebook item identifier
 * @param pageIds attached page identifiers, or `null` for torn-out holes
 */
public record NotebookState(UUID itemId, List<UUID> pageIds) {
    public NotebookState(UUID itemId, List<UUID> pageIds) {
        // Exactly 20 positions are required; null entries mark holes.
        if (itemId == null || pageIds == null || pageIds.size() != 20) {
            throw new IllegalArgumentException("Notebook must have 20 page positions");
        }
        // Copied into an ArrayList because it accepts the null holes; the copy also stops later
        // changes to the caller's list from reaching the state.
        pageIds = Collections.unmodifiableList(new ArrayList<>(pageIds));
            this.itemId = itemId;
            this.pageIds = pageIds;
    }

    /**
     * Removes one page without changing any remaining page index.
     *
     * @param index the zero-based notebook page index to remove
     *
     * @return the notebook mapping after the tear-out
     *
     * @throws IllegalArgumentException if the index is out of range or the page is already torn out
     */
    public NotebookState tearOut(int index) {
        if (index < 0 || index >= this.pageIds.size() || this.pageIds.get(index) == null) {
            throw new IllegalArgumentException("Page is not attached");
        }
        ArrayList<UUID> next = new ArrayList<>(this.pageIds);
        // The position becomes null instead of being removed, so every later page keeps its index.
        next.set(index, null);
        return new NotebookState(this.itemId, next);
    }
}
