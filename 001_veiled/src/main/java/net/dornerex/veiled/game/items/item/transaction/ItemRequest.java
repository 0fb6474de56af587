/*
 * Closed set of item operations a request can carry, one record each, so a switch over ItemRequest
 * can be exhaustive. Several variants carry a long revision next to each item id they name.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.ItemPopupCommand;
import net.dornerex.veiled.game.items.item.model.ItemMutation;

public sealed interface ItemRequest
        permits ItemRequest.Move, ItemRequest.ContainerBasic,
        ItemRequest.Container, ItemRequest.Install,
        ItemRequest.Popup, ItemRequest.Retrieve,
        ItemRequest.UseTool, ItemRequest.TearOut {

    /**
     * Stores an unmodifiable copy of the moves; a null list or element throws.
     */
    record Move(List<ItemMutation.Move> moves) implements ItemRequest {

        public Move {
            moves = List.copyOf(moves);
        }
    }

    record ContainerBasic(UUID container,
                          int slot,
                          int inventorySlot,
                          UUID carried,
                          long containerRevision,
                          long carriedRevision) implements ItemRequest {}

    /**
     * Like ContainerBasic, but it also names the occupant and that occupant's own revision.
     */
    record Container(UUID container,
                     int slot,
                     int inventorySlot,
                     UUID carried,
                     long containerRevision,
                     long carriedRevision,
                     UUID occupant,
                     long occupantRevision) implements ItemRequest {}

    record Install(UUID camera,
                   UUID attachment,
                   int slot) implements ItemRequest {}

    record Popup(ItemPopupCommand command) implements ItemRequest {}

    record Retrieve(UUID item, int slot, long revision) implements ItemRequest {}

    record UseTool(UUID item, long revision) implements ItemRequest {}

    record TearOut(UUID notebook,
                   int page,
                   int slot,
                   long revision) implements ItemRequest {}
}
