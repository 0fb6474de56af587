// Stand-in for Minecraft's LivingEntity (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health and something in each hand. */
public class LivingEntity extends Entity {
    private float health;
    private final float maxHealth;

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

    /** What is held in the hand; the stand-in holds nothing unless a subclass says otherwise. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /** The item being used (eaten, drawn...); no stand-in item is used over time. */
    public ItemStack getUseItem() { return ItemStack.EMPTY; }
    public boolean isUsingItem() { return false; }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
