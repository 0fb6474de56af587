/*
 * Maps menu slot indices to hotbar, offhand and armor positions, and reports which slots keep
 * their position.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.OptionalInt;

public interface InventoryChromeSlots {
    OptionalInt hotbarIndex(int menuSlot);
    boolean offhandSlot(int menuSlot);
    OptionalInt armorIndex(int menuSlot);
    boolean retainPosition(int menuSlot);
}
