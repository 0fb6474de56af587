/*
 * A popup cell is either storage, bound to a container slot and an item category, or an action
 * named by an id string.
 */
package net.dornerex.veiled.game.items.item.popup;

import net.dornerex.veiled.game.items.item.definitions.ItemContainerService;

public sealed interface PopupCellDefinition
        permits PopupCellDefinition.Storage, PopupCellDefinition.Action {

    record Storage(int containerSlot,
                   ItemContainerService.ItemCategory category)
            implements PopupCellDefinition {}

    record Action(String actionId) implements PopupCellDefinition {}
}
