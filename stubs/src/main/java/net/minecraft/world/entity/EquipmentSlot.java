// Stand-in for Minecraft's EquipmentSlot (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

/** Armour slots, with their index in the player inventory. */
public enum EquipmentSlot {
    FEET(36), LEGS(37), CHEST(38), HEAD(39);

    private final int inventoryIndex;

    EquipmentSlot(int inventoryIndex) {
        this.inventoryIndex = inventoryIndex;
    }
}
