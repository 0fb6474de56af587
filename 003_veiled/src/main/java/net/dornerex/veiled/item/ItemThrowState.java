package net.dornerex.veiled.item;

import net.minecraft.world.item.ItemStack;

/** State a held-item throw must keep from its start to its release. */
public final class ItemThrowState {
    private ItemThrowState() {
    }

    /** The held stack is still the one the throw began with: same item, count and components. */
    public static boolean sameStack(ItemStack snapshot, ItemStack current) {
        return ItemStack.matches(snapshot, current);
    }
}
