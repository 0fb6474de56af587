// Stand-in for Minecraft's FoodData (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.food;

/** A player's hunger and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0F;

    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
}
