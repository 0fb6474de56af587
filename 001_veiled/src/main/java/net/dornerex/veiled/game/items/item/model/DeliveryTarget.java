/*
 * Three destinations a delivery can have for a player: at the player, at the player's house, or in
 * a given reserved slot. Every variant rejects a missing player, and ReservedSlot also rejects a
 * negative slot. ItemLocation.Delivery requires the target's player to equal the recipient.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.UUID;

public sealed interface DeliveryTarget permits DeliveryTarget.AtPlayer, DeliveryTarget.AtHouse, DeliveryTarget.ReservedSlot {
    record AtPlayer(UUID playerId) implements DeliveryTarget {
        public AtPlayer {
            if (playerId == null) throw new IllegalArgumentException("Missing player");
        }
    }

    record AtHouse(UUID playerId) implements DeliveryTarget {
        public AtHouse {
            if (playerId == null) throw new IllegalArgumentException("Missing player");
        }
    }

    record ReservedSlot(UUID playerId, int slot) implements DeliveryTarget {
        public ReservedSlot {
            if (playerId == null || slot < 0) throw new IllegalArgumentException("Invalid reserved slot");
        }
    }
}
