// Stand-in for Minecraft's InventoryMenu (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The menu of a player's own inventory: slots in inventory order (hotbar, main, armour, offhand). */
public class InventoryMenu extends AbstractContainerMenu {
    public static final Identifier EMPTY_ARMOR_SLOT_HELMET = Identifier.withDefaultNamespace("container/slot/helmet");
    public static final Identifier EMPTY_ARMOR_SLOT_CHESTPLATE = Identifier.withDefaultNamespace("container/slot/chestplate");
    public static final Identifier EMPTY_ARMOR_SLOT_LEGGINGS = Identifier.withDefaultNamespace("container/slot/leggings");
    public static final Identifier EMPTY_ARMOR_SLOT_BOOTS = Identifier.withDefaultNamespace("container/slot/boots");

    private final Player owner;

    public InventoryMenu(Inventory inventory, Player owner) {
        super(null, 0);
        this.owner = owner;
        // Menu slots here run hotbar 0-8, main 9-35, armour, offhand, unlike Minecraft's menu,
        // which starts with the crafting result and grid, then armour, main, hotbar at 36-44 and
        // offhand at 45.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) addSlot(new Slot(inventory, i, 0, 0));
        addSlot(new ArmorSlot(inventory, owner, EquipmentSlot.FEET, 36, 0, 0, EMPTY_ARMOR_SLOT_BOOTS));
        addSlot(new ArmorSlot(inventory, owner, EquipmentSlot.LEGS, 37, 0, 0, EMPTY_ARMOR_SLOT_LEGGINGS));
        addSlot(new ArmorSlot(inventory, owner, EquipmentSlot.CHEST, 38, 0, 0, EMPTY_ARMOR_SLOT_CHESTPLATE));
        addSlot(new ArmorSlot(inventory, owner, EquipmentSlot.HEAD, 39, 0, 0, EMPTY_ARMOR_SLOT_HELMET));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 0, 0));
    }

    @Override
    public boolean stillValid(Player player) {
        // Minecraft's inventory menu is always valid; this stub accepts only its owner.
        return player == owner;
    }

    /** Moves a hotbar stack to the main slots and the other way round. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot from = slots.get(index);
        if (!from.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = from.getItem();
        ItemStack before = stack.copy();
        int start = index < 9 ? 9 : 0, end = index < 9 ? Inventory.INVENTORY_SIZE : 9;
        for (int i = start; i < end && !stack.isEmpty(); i++) {
            Slot target = slots.get(i);
            if (!target.hasItem()) {
                target.set(stack.split(stack.getCount()));
            } else if (ItemStack.isSameItemSameComponents(target.getItem(), stack)) {
                int moved = Math.min(stack.getCount(), target.getItem().getMaxStackSize() - target.getItem().getCount());
                target.getItem().grow(moved);
                stack.shrink(moved);
            }
        }
        from.setChanged();
        return stack.getCount() == before.getCount() ? ItemStack.EMPTY : before;
    }
}
