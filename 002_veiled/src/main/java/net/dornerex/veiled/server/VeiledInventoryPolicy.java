/*
 * Static helpers that limit what a player's inventory may hold. Slots 0 to 8 and slot 40 are
 * allowed, and enforceRestrictedStorage deletes items in every other slot. The clearing helpers
 * empty either the hotbar alone or the whole inventory.
 */
package net.dornerex.veiled.server;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Allows vanilla slots zero through eight and the off-hand. All other inventory slots, including
 * armor, are removed.
 */
public final class VeiledInventoryPolicy {

    public static final int HOTBAR_START = 0;
    /**
     * Exclusive bound, so the hotbar covers slots 0 through 8.
     */
    public static final int HOTBAR_END = 9;

    private VeiledInventoryPolicy() {
    }

    public static boolean removedSlot(int inventorySlot) {
        return !allowedSlot(inventorySlot);
    }

    public static boolean allowedSlot(int inventorySlot) {
        // For example slots 8 and 40 are allowed, while slots 9 and 39 are removed.
        return isHotbarSlot(inventorySlot) || inventorySlot == 40;
    }

    public static boolean isHotbarSlot(int inventorySlot) {
        return inventorySlot >= HOTBAR_START && inventorySlot < HOTBAR_END;
    }

    public static void clearHotbar(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = HOTBAR_START; slot < HOTBAR_END; slot++) {
            inventory.setItem(slot, ItemStack.EMPTY);
        }
        inventory.setChanged();
    }

    public static void clear(ServerPlayer player) {
        player.getInventory().clearContent();
    }

    /**
     * Deletes items held in removed slots.
     *
     * @return whether an item was deleted
     */
    public static boolean enforceRestrictedStorage(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        boolean changed = false;
        // Walks every slot the inventory reports, so any slot past 40 is removed too. An item in
        // slot 12 is deleted, while one in slot 3 stays.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!allowedSlot(slot) && !inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, ItemStack.EMPTY);
                changed = true;
            }
        }
        // The inventory is marked changed only when something was deleted, so an already compliant
        // inventory is left unmarked.
        if (changed) {
            inventory.setChanged();
        }
        return changed;
    }

    public static boolean isEmpty(ServerPlayer player) {
        return player.getInventory().isEmpty();
    }
}
