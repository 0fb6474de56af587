/*
 * Exposes the private directory in which PlayerDataStorage keeps player data files, through a
 * generated accessor.
 */
package net.dornerex.veiled.mixin;

import java.io.File;

import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerDataStorage.class)
public interface PlayerDataStorageAccess {
    @Accessor("playerDir")
    File veiled$playerDirectory();
}
