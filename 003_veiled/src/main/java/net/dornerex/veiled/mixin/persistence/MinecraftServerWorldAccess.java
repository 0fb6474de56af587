/*
 * Mixin accessor giving mod code the server's private map of loaded levels and its level storage
 * handle; callers cast a MinecraftServer to this interface to reach them.
 */
package net.dornerex.veiled.mixin.persistence;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Minimal server internals that are not exposed through public APIs.
 */
@Mixin(MinecraftServer.class)
public interface MinecraftServerWorldAccess {

    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> veiled$levels();

    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess veiled$storageAccess();
}
