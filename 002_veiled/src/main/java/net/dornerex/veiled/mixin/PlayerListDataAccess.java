/*
 * Exposes PlayerList's private PlayerDataStorage instance through a generated accessor, so other
 * code can reach player data storage.
 */
package net.dornerex.veiled.mixin;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerList.class)
public interface PlayerListDataAccess {
    @Accessor("playerIo")
    PlayerDataStorage veiled$playerDataStorage();
}
