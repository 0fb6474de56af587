/*
 * Maps each ItemKind to the ordered cells of its client-side popup, built once from
 * ItemDefinitionRegistry.standard(). A cell either stores an item (a container slot and its
 * category) or triggers an action id. forKind returns a kind's full definition. forPage builds a
 * storage-only definition for the container slots shown on one page.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.game.items.item.definitions.ItemContainerService;
import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.popup.PopupCellDefinition;
import net.dornerex.veiled.game.items.item.popup.PopupDefinition;

public record ItemPopupDefinition(ItemKind itemKind, List<ItemPopupDefinition.PopupCell> cells) {
    /**
     * Built when the class loads; kinds without a popup are left out, so lookups for them return
     * null.
     */
    private static final Map<ItemKind, ItemPopupDefinition> DEFINITIONS = createDefinitions();

    /**
     * Sealed to exactly Storage and Action, which keeps the switch in createDefinitions
     * exhaustive.
     */
    public sealed interface PopupCell permits PopupCell.Storage, PopupCell.Action {
        record Storage(int containerSlot, ItemContainerService.ItemCategory category) implements PopupCell {
        }

        record Action(String actionId) implements PopupCell {
        }
    }

    public ItemPopupDefinition {
        // A copy is kept; List.copyOf also throws NullPointerException for a null list or null
        // elements.
        cells = List.copyOf(cells);
    }

    public static ItemPopupDefinition forKind(ItemKind kind) {
        return kind == null ? null : DEFINITIONS.get(kind);
    }

    public static ItemPopupDefinition forPage(ItemKind kind, List<Integer> containerSlots) {
        ItemPopupDefinition base = kind == null ? null : DEFINITIONS.get(kind);
        // A kind whose cells are all actions is returned unchanged, whatever slots are requested.
        if (base == null || base.cells().stream().noneMatch(PopupCell.Storage.class::isInstance)) {
            return base;
        }
        ItemContainerService.ContainerDefinition container = ItemDefinitionRegistry.standard().require(kind)
                .container();
        List<ItemContainerService.ContainerSlotDefinition> slots = containerSlots.stream().map(container::slot)
                .toList();
        // An empty page, or any requested slot that resolves to null, yields no definition at all.
        if (slots.isEmpty() || slots.contains(null)) {
            return null;
        }
        // A page holds only storage cells, in the order of containerSlots; for slots [4, 5] it has
        // two Storage cells built from the definitions of container slots 4 and 5.
        return new ItemPopupDefinition(kind, slots.stream()
                .map(slot -> (PopupCell) new PopupCell.Storage(slot.index(), slot.category()))
                .toList());
    }

    private static Map<ItemKind, ItemPopupDefinition> createDefinitions() {
        ItemDefinitionRegistry registry = ItemDefinitionRegistry.standard();
        EnumMap<ItemKind, ItemPopupDefinition> definitions = new EnumMap<>(ItemKind.class);
        for (ItemKind kind : ItemKind.values()) {
            PopupDefinition definition = registry.require(kind).popup();
            // Kinds whose registry entry has no popup are skipped here.
            if (definition == null) {
                continue;
            }
            List<PopupCell> cells = definition.cells().stream()
                    .map(cell -> switch (cell) {
                        case PopupCellDefinition.Storage storage ->
                                (PopupCell) new PopupCell.Storage(storage.containerSlot(), storage.category());
                        case PopupCellDefinition.Action action ->
                                (PopupCell) new PopupCell.Action(action.actionId());
                    })
                    .toList();
            definitions.put(kind, new ItemPopupDefinition(kind, cells));
        }
        // An unmodifiable copy, so the shared table cannot be changed after loading.
        return Map.copyOf(definitions);
    }
}
