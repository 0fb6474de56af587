/*
 * Decides which player inventory indices a match keeps. Hotbar 0 to 8 and the offhand hold
 * anything, armor 36 to 39 holds only vanilla-valid armor that is not a match item, and the rest
 * is removed. enforceRestrictedStorage empties offending slots, and clearHotbar and clear wipe
 * part or all of the inventory.
 */
package net.dornerex.veiled.server.item.inventory;

import net.dornerex.veiled.item.VeiledItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ArmorSlot;
import net.minecraft.world.item.ItemStack;

public final class VeiledInventoryPolicy {
    public static final int HOTBAR_START = 0; public static final int HOTBAR_END = 9;
    private VeiledInventoryPolicy() {}
    public static boolean removedSlot(int slot) {
        return !visibleSlot(slot);
    }
    public static boolean allowedSlot(int slot) {
        return isHotbarSlot(slot) || slot == Inventory.SLOT_OFFHAND;
    }
    public static boolean isArmorSlot(int slot) {
        return slot >= 36
            && slot < 40;
    }
    public static boolean visibleSlot(int slot) {
        return allowedSlot(slot) || isArmorSlot(slot);
    }
    /**
     * Follows the vanilla order of armor indices, so 38 maps to CHEST; callers check isArmorSlot
     * first.
     */
    private static EquipmentSlot equipmentFor(int slot) {
        return switch (slot) {
            case 36 -> EquipmentSlot.FEET;
            case 37 -> EquipmentSlot.LEGS;
            case 38 -> EquipmentSlot.CHEST;
            case 39 -> EquipmentSlot.HEAD;
            default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
        };
    }
    public static boolean compatibleArmor(ServerPlayer player, int slot, ItemStack stack) {
        // Only a single non-empty item counts, so a stack of two boots is rejected here.
        if (!isArmorSlot(slot) || stack.isEmpty() || stack.getCount() != 1) return false;
        // Items with a match kind or an item-instance component are never accepted as armor, even
        // if wearable.
        if (VeiledItems.kind(stack.getItem()) != null
            || stack.has(VeiledItems.ITEM_INSTANCE)) return false;
        // A throwaway ArmorSlot reuses the vanilla placement rules for that equipment slot without
        // changing the inventory.
        ArmorSlot validator = new ArmorSlot(
            player.getInventory(), player, equipmentFor(slot), slot, 0, 0, null
        );
        return validator.mayPlace(stack);
    }
    public static boolean isHotbarSlot(int slot) {
        return slot >= HOTBAR_START && slot < HOTBAR_END;
    }
    public static void clearHotbar(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = HOTBAR_START; slot < HOTBAR_END; slot++) {
            inventory.setItem(slot, ItemStack.EMPTY);
        }
        inventory.setChanged();
    }
    /* Clears the player's whole inventory. */
    public static void clear(ServerPlayer player) { player.getInventory().clearContent(); }
    /** @return true if any restricted held slot had to be cleared. */
    public static boolean enforceRestrictedStorage(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        boolean changed = false;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Example: any stack in storage slot 20 is cleared, and in slot 39 a valid helmet is
            // kept while a stick is cleared.
            if (!stack.isEmpty() && !allowedSlot(slot)
                && !(isArmorSlot(slot) && compatibleArmor(player, slot, stack))) {
                inventory.setItem(slot, ItemStack.EMPTY); changed = true;
            }
        }
        // Marks the inventory changed once after the loop, and only when something was cleared.
        if (changed) inventory.setChanged();
        return changed;
    }
    public static boolean isEmpty(ServerPlayer player) {
        return player.getInventory().isEmpty();
    }
}
