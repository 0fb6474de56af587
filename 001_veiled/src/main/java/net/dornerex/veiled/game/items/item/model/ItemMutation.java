/*
 * The three changes a caller can request on an item: move it, change its kind, or set its
 * remaining uses.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.UUID;

public sealed interface ItemMutation permits ItemMutation.Move, ItemMutation.ChangeKind, ItemMutation.SetUses {
    record Move(UUID itemId, ItemLocation destination, long expectedRevision) implements ItemMutation {
        /**
         * The two-argument form passes -1, the only negative value the check below allows.
         */
        public Move(UUID itemId, ItemLocation destination) { this(itemId, destination, -1); }
        public Move { if (expectedRevision < -1) throw new IllegalArgumentException("Invalid expected revision"); }
    }

    record ChangeKind(UUID itemId, ItemKind kind) implements ItemMutation {}

    record SetUses(UUID itemId, int remainingUses) implements ItemMutation {}
}
