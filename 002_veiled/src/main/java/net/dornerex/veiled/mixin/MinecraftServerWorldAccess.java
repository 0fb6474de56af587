/*
 * Exposes two private MinecraftServer fields through generated accessors: the map of loaded levels
 * keyed by dimension, and the level storage access.
 */
package net.dornerex.veiled.mixin;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerWorldAccess {
    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> veiled$levels();

    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess veiled$storageAccess();
}
