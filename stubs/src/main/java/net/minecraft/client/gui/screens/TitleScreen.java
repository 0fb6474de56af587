// Stand-in for the Minecraft client's TitleScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

/** The title menu with the game's buttons, drawn over the panorama. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int left = width / 2 - 100;
        int top = height / 4 + 48;
        // Only Multiplayer opens a screen here: each button built with null, and the friends
        // button, does nothing when pressed, where the game opens a screen or quits.
        addRenderableWidget(button("menu.singleplayer", left, top, 200, null));
        addRenderableWidget(button("menu.multiplayer", left, top + 24, 200, new JoinMultiplayerScreen(this)));
        addRenderableWidget(button("menu.online", left, top + 48, 200, null));
        addRenderableWidget(new FriendsButton(left + 204, top + 48, ignored -> { }));
        addRenderableWidget(button("options.language", left - 24, top + 84, 20, null));
        addRenderableWidget(button("menu.options", left, top + 84, 98, null));
        addRenderableWidget(button("menu.quit", left + 102, top + 84, 98, null));
        addRenderableWidget(button("options.accessibility", left + 204, top + 84, 20, null));
    }

    private Button button(String key, int x, int y, int width, Screen opens) {
        return Button.builder(Component.translatable(key), ignored -> {
            if (opens != null) minecraft.gui.setScreen(opens);
        }).bounds(x, y, width, 20).build();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    protected boolean realmsNotificationsEnabled() {
        // A fixed true in this stub, whereas the game reads the player's setting.
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractPanorama(graphics, partialTick);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {
        minecraft.gameRenderer.panorama().extractRenderState(graphics, width, height);
    }
}
