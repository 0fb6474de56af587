// Stand-in for Minecraft's LivingEntity (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health and something in each hand. */
public class LivingEntity extends Entity {
    private float health;
    private final float maxHealth;
    private ItemStack useItem = ItemStack.EMPTY;

    public LivingEntity(Level level, float width, float height, float maxHealth) {
        super(level, width, height);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, maxHealth)); }
    public float getMaxHealth() { return maxHealth; }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** What is held in the hand; the stand-in holds nothing unless a subclass says otherwise. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /** The item being used (held in use until released); empty when none is. */
    public ItemStack getUseItem() { return useItem; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }

    /** Starts using the hand's item, if it is used over time and nothing is in use yet. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem() && stack.getItem().getUseDuration(stack, this) > 0) useItem = stack;
    }

    /** Stops using the item (the use key was released). */
    public void releaseUsingItem() {
        useItem = ItemStack.EMPTY;
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
