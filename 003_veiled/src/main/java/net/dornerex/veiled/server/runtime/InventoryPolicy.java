package net.dornerex.veiled.server.runtime;

import net.dornerex.veiled.server.item.inventory.VeiledInventoryPolicy;
import net.minecraft.server.level.ServerPlayer;

/** Inventory rules for players the runtime moves in and out of matches. */
public final class InventoryPolicy {
    private InventoryPolicy() {
    }

    /** Removes everything, hotbar, armor and off-hand included. */
    public static void clear(ServerPlayer player) {
        VeiledInventoryPolicy.clear(player);
    }

    /** The full policy for a player who may hold nothing: any item left is removed. */
    public static void enforce(ServerPlayer player) {
        if (!VeiledInventoryPolicy.isEmpty(player)) {
            clear(player);
        }
    }
}
