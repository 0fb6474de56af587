// Stand-in for the Minecraft client's PlayerTabOverlay (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** The list of online players shown while the player-list key is held. */
public class PlayerTabOverlay {
    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private List<PlayerInfo> getPlayerInfos() {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) return List.of();
        return connection.getListedOnlinePlayers().stream()
                .sorted(Comparator.comparing(info -> info.getProfile().name(), String.CASE_INSENSITIVE_ORDER)).toList();
    }

    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }

    /** One row per listed player, centred at the top. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth) {
        int y = 10;
        for (PlayerInfo info : getPlayerInfos()) {
            Component name = getNameForDisplay(info);
            graphics.text(minecraft.font, name, (screenWidth - minecraft.font.width(name)) / 2, y, 0xFFFFFFFF, true);
            y += minecraft.font.lineHeight;
        }
    }
}
