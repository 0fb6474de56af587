// Stand-in for the Minecraft client's WorldOptionsScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The options of the open world. */
public class WorldOptionsScreen extends Screen {
    protected final Screen lastScreen;

    public WorldOptionsScreen(Screen lastScreen) {
        super(Component.translatable("menu.worldOptions"));
        this.lastScreen = lastScreen;
    }
}
