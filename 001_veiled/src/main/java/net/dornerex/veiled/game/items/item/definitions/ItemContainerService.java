/*
 * Holds fixed slot layouts for three container kinds. A camera has a lens, film and flashbulb
 * slot, a camera case has four camera slots, and a document folder has thirty paper slots. It
 * checks whether an item kind fits a slot and finds an occupant by scanning the container's
 * contents in ItemService. It also builds page views that pair each slot with its occupant's id,
 * kind and revision.
 */
package net.dornerex.veiled.game.items.item.definitions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ContainerPage;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;

public final class ItemContainerService {
    /**
     * Each category stands for a group of item kinds, and the private accepts method maps a
     * category to the kinds it allows.
     */
    public enum ItemCategory {FILM, LENS, FLASHBULB, PAPER, CAMERA}

    public record ContainerSlotDefinition(int index, ItemCategory category) {
        public ContainerSlotDefinition {
            if (index < 0 || category == null) {
                throw new IllegalArgumentException("Invalid container slot");
            }
        }
    }

    public record ContainerDefinition(ItemKind containerKind,
                                      List<ContainerSlotDefinition> slots) {
        public ContainerDefinition {
            if (containerKind == null) {
                throw new IllegalArgumentException("Missing container kind");
            }
            // The slot list is stored as an unmodifiable copy.
            slots = List.copyOf(slots);
        }

        /**
         * Matches a slot's declared index, not its list position, and returns null when no slot
         * has that index.
         */
        public ContainerSlotDefinition slot(int index) {
            return slots.stream().filter(slot -> slot.index() == index).findFirst().orElse(null);
        }
    }

    /**
     * Map.of makes this immutable. Any other ItemKind gets null from definition().
     */
    private static final Map<ItemKind, ContainerDefinition> DEFINITIONS = Map.of(
            ItemKind.CAMERA, new ContainerDefinition(ItemKind.CAMERA, List.of(
                    new ContainerSlotDefinition(0, ItemCategory.LENS),
                    new ContainerSlotDefinition(1, ItemCategory.FILM),
                    new ContainerSlotDefinition(2, ItemCategory.FLASHBULB))),
            ItemKind.CAMERA_CASE, cameraCaseDefinition(),
            ItemKind.DOCUMENT_FOLDER, folderDefinition());

    public ContainerDefinition definition(ItemKind kind) {
        return DEFINITIONS.get(kind);
    }

    /**
     * Returns false, rather than throwing, for kinds that aren't containers and for unknown slot
     * indexes.
     */
    public boolean accepts(ItemKind containerKind, int slotIndex, ItemKind childKind) {
        ContainerDefinition definition = definition(containerKind);
        ContainerSlotDefinition slot = definition == null ? null : definition.slot(slotIndex);
        return slot != null && accepts(slot.category(), childKind);
    }

    /**
     * Returns the first child whose Contained location names this slot. It returns null when the
     * slot is empty or no child has a Contained location.
     */
    public UUID itemAt(ItemService items, UUID containerId, int slotIndex) {
        for (UUID childId : items.itemsIn(containerId)) {
            MatchItem child = items.require(childId);
            if (child.location() instanceof ItemLocation.Contained contained
                    && contained.slot() == slotIndex) {
                return childId;
            }
        }
        return null;
    }

    public List<UUID> contents(ItemService items, UUID containerId) {
        return List.copyOf(items.itemsIn(containerId));
    }

    /**
     * Slots are paged in definition order. For example, a folder's 30 slots with pageSize 8 give 4
     * pages, and page 3 covers positions 24 to 29, so it holds six slots.
     */
    public ContainerPage page(ItemService items, UUID containerId,
                              int page, int pageSize) {
        MatchItem container = items.require(containerId);
        ContainerDefinition definition = definition(container.kind());
        // A kind with no container layout, or a page size below 1, is rejected.
        if (definition == null || pageSize < 1) {
            throw new IllegalArgumentException("Item is not a paginated container");
        }
        int totalSlots = definition.slots().size();
        // This is ceiling division, and Math.max keeps at least one page.
        int pageCount = Math.max(1, (totalSlots + pageSize - 1) / pageSize);
        if (page < 0 || page >= pageCount) {
            throw new IllegalArgumentException("Invalid container page");
        }

        int first = page * pageSize;
        int last = Math.min(totalSlots, first + pageSize);
        List<ContainerPage.SlotView> slots = new ArrayList<>(last - first);
        for (int index = first; index < last; index++) {
            // The slot's declared index is reported, not the loop position.
            int slotIndex = definition.slots().get(index).index();
            UUID itemId = itemAt(items, containerId, slotIndex);
            // An empty slot is shown with a null id and kind and a revision of -1.
            MatchItem item = itemId == null ? null : items.require(itemId);
            slots.add(new ContainerPage.SlotView(slotIndex, itemId,
                    item == null ? null : item.kind(),
                    item == null ? -1L : item.revision()));
        }
        return new ContainerPage(containerId, page, pageCount, slots);
    }

    private static boolean accepts(ItemCategory category, ItemKind kind) {
        return switch (category) {
            case FILM -> kind == ItemKind.FILM_BW || kind == ItemKind.FILM_COLOR;
            case LENS -> kind == ItemKind.LENS;
            case FLASHBULB -> kind == ItemKind.FLASHBULB;
            // Paper slots take torn pages, letters, contracts, last wills and photographs.
            case PAPER -> kind == ItemKind.TORN_PAGE || kind == ItemKind.LETTER
                    || kind == ItemKind.CONTRACT || kind == ItemKind.LAST_WILL
                    || kind == ItemKind.PHOTOGRAPH;
            case CAMERA -> kind == ItemKind.CAMERA;
        };
    }

    /**
     * A camera case has four slots, indexed 0 to 3, and each holds only a camera.
     */
    private static ContainerDefinition cameraCaseDefinition() {
        List<ContainerSlotDefinition> slots = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            slots.add(new ContainerSlotDefinition(i, ItemCategory.CAMERA));
        }
        return new ContainerDefinition(ItemKind.CAMERA_CASE, slots);
    }

    /**
     * A folder has thirty slots, indexed 0 to 29, and each takes any paper kind.
     */
    private static ContainerDefinition folderDefinition() {
        List<ContainerSlotDefinition> slots =
                new ArrayList<>(30);
        for (int i = 0; i < 30; i++) {
            slots.add(new ContainerSlotDefinition(i, ItemCategory.PAPER));
        }
        return new ContainerDefinition(ItemKind.DOCUMENT_FOLDER, slots);
    }
}
