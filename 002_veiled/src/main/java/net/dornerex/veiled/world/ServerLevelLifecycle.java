/*
 * Declares the three lifecycle steps for a server level: attach one from a storage access,
 * dimension key and level stem, unregister it by key, and close it.
 */
package net.dornerex.veiled.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;

public interface ServerLevelLifecycle {
    ServerLevel attach(LevelStorageSource.LevelStorageAccess storage, ResourceKey<Level> key, LevelStem stem);
    void unregister(ResourceKey<Level> key, ServerLevel level);
    void close(ServerLevel level);
}
