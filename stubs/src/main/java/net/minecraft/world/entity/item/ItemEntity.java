// Stand-in for Minecraft's ItemEntity (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the world; a player touching it picks it up once the delay is over. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item;
    private int pickupDelay;
    private int age;
    private boolean unlimitedLifetime;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, 0.25F, 0.25F);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }
    public void setUnlimitedLifetime() { this.unlimitedLifetime = true; }

    /** Ages the item; an item past its lifetime (unless unlimited) or empty goes away. */
    public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        if (!unlimitedLifetime) age++;
        if (item.isEmpty() || age >= LIFETIME) discard();
    }

    /** A player touches this item: it goes into the player's inventory as far as it fits. */
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || item.isEmpty() || isRemoved()) return;
        if (player.getInventory().add(item) && item.isEmpty()) discard();
    }
}
