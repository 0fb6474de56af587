/*
 * Looks up player skins for the diagram, preferring the live connection's player list and
 * remembering each result per player id.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

final class DiagramSkinCache {
    private final Map<UUID, PlayerSkin> cache = new HashMap<>();

    PlayerSkin skin(Minecraft client, UUID playerId) {
        if (client.getConnection() != null) {
            PlayerInfo info = client.getConnection().getPlayerInfo(playerId);
            if (info != null) {
                PlayerSkin skin = info.getSkin();
                this.cache.put(playerId, skin);
                return skin;
            }
        }
        // Without a connection or player entry, the last skin stored for that id is reused;
        // otherwise the default skin for the UUID is stored and kept.
        return this.cache.computeIfAbsent(playerId, DefaultPlayerSkin::get);
    }
}
