/*
 * Authorizes an item inspection target on the inventory route. authorize walks the menu's
 * accessible inventory and popup slots, skipping the slot whose popup is open, for a stack that
 * validates as the requested item at its current revision, is controlled by the player and sits
 * where its record says; it then returns a TargetAuthorization bound to that item's id, revision
 * and location.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.ItemPopupCommand;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.item.ItemStackAdapter;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;

public final class InventoryInspectionTargets {
    private InventoryInspectionTargets() {
    }

    public static ItemPopupCommand.TargetAuthorization authorize(ServerPlayer player, GameSession session, VeiledInventoryMenu menu, UUID targetId) {
        // Only the menu the player currently has open can authorize, and a null target id is
        // rejected outright.
        if (player.containerMenu != menu || targetId == null) {
            return null;
        }
        ItemStackAdapter adapter = new ItemStackAdapter();
        for (int index = 0; index < menu.slots.size(); index++) {
            Slot slot = menu.slots.get(index);
            boolean accessible = menu.isAccessibleInventorySlot(index) || menu.isPopupSlot(index);
            // The popup's own source slot is skipped, so the item whose popup is open cannot be
            // chosen as a target from that slot.
            if (!accessible || !slot.isActive() || index == menu.popupSourceMenuSlot()) {
                continue;
            }
            MatchItem item = adapter.validate(slot.getItem(), session.matchId().value(), session.items());
            if (item == null || !item.id().equals(targetId) || !session.items().controls(player.getUUID(), item.id())) {
                continue;
            }
            // Popup cells are checked against the validated popup source with popupCellHolds;
            // inventory slots must match a Held location at the translated inventory index.
            boolean located = menu.isPopupSlot(index)
                    ? menu.popupCellHolds(index, menu.validatedPopupSource(player), item.location())
                    : item.location().equals(new ItemLocation.Held(
                    player.getUUID(),
                    VeiledInventoryMenu.inventorySlot(index)
            ));
            // The first slot holding the target decides: if its location check fails, null is
            // returned without scanning the remaining slots.
            return located ? new ItemPopupCommand.TargetAuthorization(
                    player.getUUID(),
                    session.matchId().value(),
                    item.id(),
                    item.revision(),
                    item.location(),
                    ItemPopupCommand.TargetAuthorization.Route.INVENTORY
            ) : null;
        }
        return null;
    }
}
