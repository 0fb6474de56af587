package net.dornerex.veiled.server.connection;

import net.dornerex.veiled.server.runtime.InventoryPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

public final class PlayerSafetyPolicy {

    private PlayerSafetyPolicy() {
    }

    /**
     * Empties the whole inventory, then applies enforce, for a player entering a new match.
     */
    public static void initializeNewMatch(ServerPlayer player) {
        InventoryPolicy.clear(player);
        enforce(player);
    }

    /**
     * Turns on invulnerability; the inventory is left to InventoryPolicy. Health is raised only
     * when below max. Food is set to 20 and saturation to 5. Release undoes only the invulnerability.
     */
    public static void enforce(ServerPlayer player) {
        player.setPermanentlyInvulnerable(true);
        if (player.getHealth() < player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        FoodData food = player.getFoodData();
        food.setFoodLevel(20);
        food.setSaturation(5.0F);
    }

    public static void release(ServerPlayer player) {
        player.setPermanentlyInvulnerable(false);
    }
}
