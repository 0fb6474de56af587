/*
 * Rearranges an inventory menu's slot list for the hotbar screens and undoes it. The constructor
 * records each slot and its position. apply lines the hotbar slots up in a row, puts the offhand
 * slot beside them and wraps every other slot as inactive, and restore reinstates the recorded
 * slots and positions.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

final class HotbarMenuLayout {
    private final InventoryMenu menu;
    private final List<Snapshot> originalSlots;

    HotbarMenuLayout(InventoryMenu menu) {
        this.menu = menu;
        this.originalSlots = new ArrayList<>(menu.slots.size());
        for (Slot slot : menu.slots) {
            originalSlots.add(new Snapshot(slot, slot.x, slot.y));
        }
    }

    void apply(HumanoidArm mainArm) {
        for (int menuIndex = 0; menuIndex < originalSlots.size(); menuIndex++) {
            Slot original = originalSlots.get(menuIndex).slot();
            // Each pass starts from the original slot, so repeated calls after an arm change never
            // wrap a wrapper.
            menu.slots.set(menuIndex, original);

            if (menuIndex >= InventoryMenu.USE_ROW_SLOT_START && menuIndex < InventoryMenu.USE_ROW_SLOT_END) {
                int hotbarIndex = menuIndex - InventoryMenu.USE_ROW_SLOT_START;
                move(original, HotbarLayout.hotbarSlotX(hotbarIndex), HotbarLayout.hotbarSlotY());
            } else if (menuIndex == InventoryMenu.SHIELD_SLOT) {
                move(original, HotbarLayout.offhandSlotX(mainArm), HotbarLayout.offhandSlotY());
            } else {
                menu.slots.set(menuIndex, new VeiledInactiveSlot(original));
            }
        }
    }

    void restore() {
        for (int menuIndex = 0; menuIndex < originalSlots.size(); menuIndex++) {
            Snapshot snapshot = originalSlots.get(menuIndex);
            menu.slots.set(menuIndex, snapshot.slot());
            move(snapshot.slot(), snapshot.x(), snapshot.y());
        }
    }

    /**
     * Every slot passed here must implement SlotPositionAccess, or the cast throws.
     */
    private static void move(Slot slot, int x, int y) {
        ((SlotPositionAccess) slot).veiled$setPosition(x, y);
    }

    private record Snapshot(Slot slot, int x, int y) {}
}
