// Stand-in for Minecraft's LevelData (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** What every side knows of a level's saved data: where players respawn and the game time. */
public interface LevelData {
    RespawnData getRespawnData();

    long getGameTime();

    /** The respawn point: dimension, block and facing. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos, yaw, pitch);
        }
    }
}
