// Stand-in for the Minecraft client's ControlsScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A settings screen over the client options; leaving returns to the parent. */
public class ControlsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public ControlsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        options.save();
        minecraft.gui.setScreen(lastScreen);
    }
}
