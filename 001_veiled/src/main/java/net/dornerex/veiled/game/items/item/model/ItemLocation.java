/*
 * Closed set of places an item can be: held in a player's slot, inside another item, on the ground
 * as an entity, on a player's cursor, in mail, out for delivery, placed at block coordinates, or
 * consumed. Each variant checks its own fields in its compact constructor, so a built instance is
 * always well-formed. Because the interface is sealed, a switch over locations can cover every
 * variant without a default.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.UUID;

public sealed interface ItemLocation permits
        ItemLocation.Held, ItemLocation.Contained, ItemLocation.Ground,
        ItemLocation.Cursor, ItemLocation.Mail, ItemLocation.Delivery, ItemLocation.Placed, ItemLocation.Consumed {

    record Held(UUID playerId, int slot) implements ItemLocation {
        public Held {
            if (playerId == null || slot < 0) throw new IllegalArgumentException("Invalid held location");
        }
    }

    record Contained(UUID parentItemId, int slot) implements ItemLocation {
        public Contained {
            if (parentItemId == null || slot < 0) {
                throw new IllegalArgumentException("Invalid contained location");
            }
        }
    }

    record Ground(UUID entityId) implements ItemLocation {
        public Ground {
            if (entityId == null) throw new IllegalArgumentException("Missing ground entity ID");
        }
    }

    /**
     * Unlike the other identifiers here, containerId is an int, and only negative values are
     * rejected.
     */
    record Cursor(UUID playerId, int containerId) implements ItemLocation {
        public Cursor {
            if (playerId == null || containerId < 0) throw new IllegalArgumentException("Invalid cursor location");
        }
    }

    record Mail(UUID recipientId) implements ItemLocation {
        public Mail {
            if (recipientId == null) throw new IllegalArgumentException("Missing mail recipient");
        }
    }

    record Delivery(UUID recipientId, DeliveryTarget target) implements ItemLocation {
        /**
         * Defaults the target to the recipient's own house.
         */
        public Delivery(UUID recipientId) {
            this(recipientId, new DeliveryTarget.AtHouse(recipientId));
        }
        public Delivery {
            if (recipientId == null || target == null) {
                throw new IllegalArgumentException("Missing delivery target");
            }
            // Exhaustive switch over the sealed DeliveryTarget, so adding a target variant forces
            // this code to handle it.
            UUID targetPlayer = switch (target) {
                case DeliveryTarget.AtPlayer atPlayer -> atPlayer.playerId();
                case DeliveryTarget.AtHouse atHouse -> atHouse.playerId();
                case DeliveryTarget.ReservedSlot reserved -> reserved.playerId();
            };
            // For example, recipient A with target AtPlayer(B) is rejected.
            if (!recipientId.equals(targetPlayer)) {
                throw new IllegalArgumentException("Delivery recipient mismatch");
            }
        }
    }

    /**
     * Only the world id is checked; any int coordinates are accepted.
     */
    record Placed(String worldId, int x, int y, int z) implements ItemLocation {
        public Placed {
            if (worldId == null || worldId.isBlank()) {
                throw new IllegalArgumentException("Missing placed-item world");
            }
        }
    }

    /**
     * Carries no data, so all Consumed instances are equal.
     */
    record Consumed() implements ItemLocation {}
}
