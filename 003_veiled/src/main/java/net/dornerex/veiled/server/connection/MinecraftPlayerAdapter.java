/*
 * Teleports a player into a level at a region's coordinates, yaw and pitch.
 */
package net.dornerex.veiled.server.connection;

import java.util.Set;

import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MinecraftPlayerAdapter {
    private MinecraftPlayerAdapter() {
    }

    public static void teleport(final ServerPlayer player, final ServerLevel level, final PositionRegion region) {
        // An empty relative set makes every coordinate and angle absolute rather than an offset.
        player.teleportTo(
                level,
                region.x(), region.y(), region.z(),
                Set.of(),
                region.yaw(), region.pitch(),
                true
        );
    }
}
