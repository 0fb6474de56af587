// Stand-in for the Minecraft client's Gui (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/** The in-game gui: the hud and the open screen, if any. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final PlayerTabOverlay tabList;
    private final List<Component> chat = new ArrayList<>();
    private Component overlayMessage;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.tabList = new PlayerTabOverlay(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return null;
    }

    /**
     * Closes the open screen and opens the given one, laid out for the window; with no screen
     * and no world, the title screen opens.
     */
    public void setScreen(Screen requested) {
        if (requested == null && minecraft.level == null) requested = new TitleScreen();
        Screen previous = screen;
        if (previous != null && previous != requested) {
            ScreenEvents.remove(previous).invoker().onRemove(previous);
            previous.removed();
        }
        screen = requested;
        if (requested != null) {
            requested.added();
            requested.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void addChatMessage(Component message) {
        chat.add(message);
    }

    /** Every chat line received, oldest first. */
    public List<Component> chat() {
        return List.copyOf(chat);
    }

    public void setOverlayMessage(Component message) {
        this.overlayMessage = message;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }

    public boolean isPausing() {
        return screen != null && screen.isPauseScreen();
    }

    public void tick() {
        if (screen != null) screen.tick();
    }

    /**
     * Extracts the hud when in a world (mod layers before the chat, the overlay message, the
     * player list while its key is held), then the open screen, into the frame.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!hud.isHidden() && minecraft.level != null) {
            HudElementRegistry.extractBefore(VanillaHudElements.CHAT, graphics, deltaTracker);
            if (overlayMessage != null) {
                graphics.centeredText(minecraft.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFFFF);
            }
            if (minecraft.options.keyPlayerList.isDown()) tabList.extractRenderState(graphics, graphics.guiWidth());
        }
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, (int) minecraft.mouseHandler.xpos(),
                    (int) minecraft.mouseHandler.ypos(), deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    /** Whether the hud is hidden (F1). */
    public static final class Hud {
        public boolean isHidden() {
            return false;
        }
    }
}
