/*
 * Unmodifiable snapshot of one page of a container's slots. The constructor requires a container
 * id and a page index from 0 to pageCount minus 1, so pageCount 3 accepts pages 0, 1 and 2.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.List;
import java.util.UUID;

public record ContainerPage(UUID containerId, int page, int pageCount, List<SlotView> slots) {

    public ContainerPage {
        slots = List.copyOf(slots);
        if (containerId == null || page < 0 || pageCount < 1 || page >= pageCount) {
            throw new IllegalArgumentException("Invalid container page");
        }
    }

    public record SlotView(int slot, UUID itemId, ItemKind kind, long revision) {}
}
