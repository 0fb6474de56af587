// Stand-in for what the Minecraft client's settings screens share (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A settings screen over the client options; leaving returns to the parent. */
public abstract class SettingsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    protected SettingsSubScreen(Screen lastScreen, Options options, String titleKey) {
        super(Component.translatable(titleKey));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        options.save();
        minecraft.gui.setScreen(lastScreen);
    }
}
