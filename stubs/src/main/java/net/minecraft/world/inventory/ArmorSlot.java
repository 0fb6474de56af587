// Stand-in for Minecraft's ArmorSlot (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A slot that holds what its owner wears in one equipment slot. */
public class ArmorSlot extends Slot {

    public ArmorSlot(Container container, LivingEntity owner, EquipmentSlot equipmentSlot, int slot, int x, int y, Identifier emptyIcon) {
        super(container, slot, x, y);
    }

    /** Only wearable items fit; the stand-in host has no wearable items. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }
}
