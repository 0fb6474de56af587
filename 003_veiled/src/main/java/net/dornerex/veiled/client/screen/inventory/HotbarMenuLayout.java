/*
 * Moves a container menu's slots so that the hotbar, offhand and armor slots sit where the hotbar
 * chrome is drawn, and swaps every other slot for a VeiledInactiveSlot wrapper unless the menu
 * asks to keep it. The constructor snapshots each slot with its original coordinates. apply can
 * run again, for example with a different main arm, because it starts each entry from the
 * snapshot, and restore puts back the original slot objects and coordinates. Slots are classified
 * through InventoryChromeSlots when the menu implements it, otherwise through fixed InventoryMenu
 * indices.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.dornerex.veiled.client.screen.SlotPositionAccess;
import net.dornerex.veiled.server.item.inventory.InventoryChromeSlots;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

final class HotbarMenuLayout {
    private final AbstractContainerMenu menu;
    /**
     * Captured once at construction; both loops use this list's size, so slots added to the menu
     * later are left alone.
     */
    private final List<Snapshot> originalSlots;

    HotbarMenuLayout(AbstractContainerMenu menu) {
        this.menu = menu;
        this.originalSlots = new ArrayList<>(menu.slots.size());
        for (Slot slot : menu.slots) {
            originalSlots.add(new Snapshot(slot, slot.x, slot.y));
        }
    }

    void apply(HumanoidArm mainArm) {
        for (int menuIndex = 0; menuIndex < originalSlots.size(); menuIndex++) {
            Slot original = originalSlots.get(menuIndex).slot();
            // The original goes back in first so that a wrapper left by an earlier apply is
            // replaced before classification.
            menu.slots.set(menuIndex, original);
            OptionalInt hotbar = hotbarIndex(menu, menuIndex);
            OptionalInt armor = armorIndex(menu, menuIndex, original);
            // The checks run in a fixed order: hotbar, then offhand, then armor, then retained.
            if (hotbar.isPresent()) {
                move(original, HotbarLayout.hotbarSlotX(hotbar.getAsInt()), HotbarLayout.hotbarSlotY());
            } else if (offhandSlot(menu, menuIndex)) {
                move(original, HotbarLayout.offhandSlotX(mainArm), HotbarLayout.offhandSlotY());
            } else if (armor.isPresent()) {
                move(
                        original,
                        HotbarLayout.armorSlotX(mainArm, armor.getAsInt()),
                        HotbarLayout.armorSlotY()
                );
            } else if (menu instanceof InventoryChromeSlots slots && slots.retainPosition(menuIndex)) {
                // A retained slot keeps whatever coordinates it has now; apply does not reset it
                // to the snapshot position.
                menu.slots.set(menuIndex, original);
            } else {
                // Only the menu list gets the wrapper; the original stays in the snapshot so that
                // restore can reinstate it.
                menu.slots.set(menuIndex, new VeiledInactiveSlot(original));
            }
        }
    }

    static OptionalInt hotbarIndex(AbstractContainerMenu menu, int index) {
        if (menu instanceof InventoryChromeSlots slots) {
            return slots.hotbarIndex(index);
        }
        // In a plain InventoryMenu, menu indices 36 to 44 are the hotbar, so index 36 maps to
        // hotbar slot 0.
        return menu instanceof InventoryMenu && index >= 36 && index < 45
                ? OptionalInt.of(index - 36)
                : OptionalInt.empty();
    }

    private static boolean offhandSlot(AbstractContainerMenu menu, int index) {
        // In a plain InventoryMenu, menu index 45 is the offhand.
        return menu instanceof InventoryChromeSlots slots
                ? slots.offhandSlot(index)
                : menu instanceof InventoryMenu && index == 45;
    }

    private static OptionalInt armorIndex(AbstractContainerMenu menu, int index, Slot slot) {
        if (menu instanceof InventoryChromeSlots slots) {
            return slots.armorIndex(index);
        }
        // Armor is recognised by the slot's index in the player's Inventory (36 to 39 mapped to 0
        // to 3), not by its menu index.
        int containerSlot = slot.getContainerSlot();
        return menu instanceof InventoryMenu
                        && slot.container instanceof Inventory
                        && containerSlot >= 36
                        && containerSlot < 40
                ? OptionalInt.of(containerSlot - 36)
                : OptionalInt.empty();
    }

    void restore() {
        for (int menuIndex = 0; menuIndex < originalSlots.size(); menuIndex++) {
            Snapshot snapshot = originalSlots.get(menuIndex);
            menu.slots.set(menuIndex, snapshot.slot());
            // Both the slot object and its position are restored, undoing the replacements and
            // moves made by apply.
            move(snapshot.slot(), snapshot.x(), snapshot.y());
        }
    }

    private static void move(Slot slot, int x, int y) {
        ((SlotPositionAccess) slot).veiled$setPosition(x, y);
    }

    private record Snapshot(Slot slot, int x, int y) {
    }
}
