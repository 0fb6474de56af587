// Stand-in for Minecraft's AbstractContainerMenu (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The slots a player works with while a container is open, and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null ? ItemStack.EMPTY : stack;
    }

    /** Sends what changed to the viewing client; the stand-in has no client copy to update. */
    public void broadcastChanges() {
    }

    /** Sends every slot and the cursor to the viewing client; the stand-in has no client copy to update. */
    public void broadcastFullState() {
    }

    public void sendAllDataToRemote() {
        broadcastFullState();
    }

    /** Applies one click: pick up/put down, quick move, swap with a hotbar or offhand slot, or throw. */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotIndex, button, player);
            case QUICK_MOVE -> {
                // This stub calls quickMoveStack once, unlike Minecraft, which calls it again
                // while it returns a stack and the slot still holds the same item.
                if (slotIndex >= 0 && slotIndex < slots.size() && slots.get(slotIndex).mayPickup(player)) quickMoveStack(player, slotIndex);
            }
            case SWAP -> swap(slotIndex, button, player);
            case THROW -> {
                if (!carried.isEmpty() || slotIndex < 0 || slotIndex >= slots.size()) return;
                Slot slot = slots.get(slotIndex);
                if (!slot.hasItem() || !slot.mayPickup(player)) return;
                ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                if (player instanceof ServerPlayer server) server.drop(thrown, true, null);
            }
            // CLONE, QUICK_CRAFT and PICKUP_ALL do nothing in this stub, unlike Minecraft, where
            // they copy a full stack for creative players, spread the cursor stack over dragged
            // slots and gather matching stacks onto the cursor.
            default -> {
            }
        }
    }

    private void pickup(int slotIndex, int button, Player player) {
        if (slotIndex == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            ItemStack thrown = button == 0 ? carried : carried.split(1);
            if (button == 0) carried = ItemStack.EMPTY;
            if (player instanceof ServerPlayer server) server.drop(thrown, true, null);
            return;
        }
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        ItemStack present = slot.getItem();
        if (carried.isEmpty()) {
            if (present.isEmpty() || !slot.mayPickup(player)) return;
            int amount = button == 0 ? present.getCount() : (present.getCount() + 1) / 2;
            carried = slot.remove(amount);
        } else if (slot.mayPlace(carried)) {
            if (present.isEmpty()) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(amount));
            } else if (ItemStack.isSameItemSameComponents(present, carried)) {
                int room = Math.min(slot.getMaxStackSize(present), present.getMaxStackSize()) - present.getCount();
                int amount = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (amount > 0) {
                    present.grow(amount);
                    carried.shrink(amount);
                    slot.setChanged();
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack previous = present;
                slot.set(carried);
                carried = previous;
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    private void swap(int slotIndex, int button, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        if (!(button >= 0 && button < 9) && button != 40) return;
        Slot slot = slots.get(slotIndex);
        ItemStack fromInventory = player.getInventory().getItem(button);
        ItemStack fromSlot = slot.getItem();
        if (!fromSlot.isEmpty() && !slot.mayPickup(player)) return;
        if (!fromInventory.isEmpty() && !slot.mayPlace(fromInventory)) return;
        // Unlike Minecraft, this stub ignores the slot's stack limit and moves the whole inventory
        // stack in, even into a slot that takes one item.
        player.getInventory().setItem(button, fromSlot);
        slot.set(fromInventory);
        player.getInventory().setChanged();
    }

    /** The menu closes: the cursor stack goes back to the player's inventory, or is dropped. */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        ItemStack stack = carried;
        carried = ItemStack.EMPTY;
        if (!player.getInventory().add(stack) || !stack.isEmpty()) {
            if (player instanceof ServerPlayer server && !stack.isEmpty()) server.drop(stack, false, null);
        }
    }
}
