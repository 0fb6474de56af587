/*
 * Draws a face marker for a waypoint whose id is a player UUID, using the skin from the client's
 * player list. It returns false and draws nothing when there is no connection, no UUID or no list
 * entry. It does the same when the skin body equals that UUID's default skin, so the caller can
 * fall back to a sprite. Otherwise it fills a one-pixel border and draws the face, with the hat
 * layer as the list entry sets it.
 */
package net.dornerex.veiled.client.locator;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.waypoints.TrackedWaypoint;

/** Draws a player's face from the player-list skin; default skins draw nothing. */
public final class PlayerHeadMarkerRenderer {
    private PlayerHeadMarkerRenderer() {}

    public static boolean render(GuiGraphicsExtractor graphics, TrackedWaypoint waypoint,
            int x, int y, int size, int tint) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        UUID id = waypoint.id().left().orElse(null);
        PlayerInfo info = connection != null && id != null ? connection.getPlayerInfo(id) : null;
        PlayerSkin skin = info == null ? null : info.getSkin();
        if (skin == null || skin.body().equals(DefaultPlayerSkin.get(id).body())) return false;
        // A one-pixel opaque border in the marker color.
        graphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, tint | 0xff000000);
        PlayerFaceExtractor.extractRenderState(graphics, skin.body().texturePath(), x, y, size,
                info.showHat(), false, -1);
        return true;
    }
}
