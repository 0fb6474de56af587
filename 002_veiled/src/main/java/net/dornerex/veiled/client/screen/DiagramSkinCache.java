/*
 * Returns a player's skin from the live connection's player list when the player is listed,
 * caching it so the last seen skin keeps showing after the player drops off the list; otherwise it
 * returns the default skin for that UUID.
 */
package net.dornerex.veiled.client.screen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/** Remembers the last known skin per player, falling back to the default skin. */
final class DiagramSkinCache {
    private final Map<UUID, PlayerSkin> cache = new HashMap<>();

    PlayerSkin skin(Minecraft minecraft, UUID playerId) {
        if (minecraft.getConnection() != null) {
            PlayerInfo info = minecraft.getConnection().getPlayerInfo(playerId);
            if (info != null) {
                PlayerSkin skin = info.getSkin();
                cache.put(playerId, skin);
                return skin;
            }
        }
        // computeIfAbsent also stores the default skin, and a later successful lookup overwrites
        // it.
        return cache.computeIfAbsent(playerId, DefaultPlayerSkin::get);
    }
}
