// Stand-in for the Minecraft client's PauseScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu with the game's buttons. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int left = width / 2 - 102;
        int top = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), ignored -> onClose()).bounds(left, top, 204, 20).build());
        // Advancements, Statistics and Options do nothing when pressed here, unlike the game,
        // where each opens its own screen.
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements"), ignored -> { }).bounds(left, top + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.stats"), ignored -> { }).bounds(left + 106, top + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), ignored -> { }).bounds(left, top + 96, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"),
                ignored -> minecraft.disconnectFromWorld(Component.translatable("menu.disconnect"))).bounds(left, top + 120, 204, 20).build());
    }
}
