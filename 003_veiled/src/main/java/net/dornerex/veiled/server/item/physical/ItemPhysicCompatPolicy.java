/*
 * Reports whether the player is in the active match level, and gives false when the server has no
 * registered game manager.
 */
package net.dornerex.veiled.server.item.physical;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.level.ServerPlayer;

public final class ItemPhysicCompatPolicy {
    private ItemPhysicCompatPolicy() {
    }

    public static boolean blocksExternalTransfer(ServerPlayer player) {
        GameManager lifecycle = ServerRuntime.find(player.level().getServer());
        return lifecycle != null && lifecycle.isActiveMatchLevel(player.level());
    }
}
