/*
 * Accessor for PlayerList's private playerIo storage, which in turn can be cast to
 * PlayerDataStorageAccess for its directory.
 */
package net.dornerex.veiled.mixin.persistence;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Provides access to Minecraft's player-data storage. */
@Mixin(PlayerList.class)
public interface PlayerListDataAccess {
    @Accessor("playerIo")
    PlayerDataStorage veiled$playerDataStorage();
}
