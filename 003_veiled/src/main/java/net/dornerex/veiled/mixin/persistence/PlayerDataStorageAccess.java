/*
 * Accessor for PlayerDataStorage's private playerDir field, reached by casting a storage instance
 * to this interface.
 */
package net.dornerex.veiled.mixin.persistence;

import java.io.File;

import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the world's player-data directory. */
@Mixin(PlayerDataStorage.class)
public interface PlayerDataStorageAccess {
    @Accessor("playerDir")
    File veiled$playerDirectory();
}
