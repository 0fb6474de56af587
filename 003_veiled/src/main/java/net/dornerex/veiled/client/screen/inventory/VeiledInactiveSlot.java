/*
 * Stands in for an existing slot at the same container position but parked far off-screen,
 * reporting itself inactive and refusing placement and pickup.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Copy of a slot placed far off-screen that allows no interaction. */
final class VeiledInactiveSlot extends Slot {
    private static final int HIDDEN_COORDINATE = -10_000;

    VeiledInactiveSlot(Slot original) {
        super(original.container, original.getContainerSlot(), HIDDEN_COORDINATE, HIDDEN_COORDINATE);
        // The Slot constructor takes only the container slot and position, so the menu index is
        // copied explicitly.
        this.index = original.index;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public boolean mayPickup(Player player) {
        return false;
    }
}
