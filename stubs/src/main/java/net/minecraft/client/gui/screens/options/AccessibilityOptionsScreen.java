// Stand-in for the Minecraft client's AccessibilityOptionsScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A settings screen over the client options; leaving returns to the parent. */
public class AccessibilityOptionsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;

    public AccessibilityOptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.accessibility.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        options.save();
        minecraft.gui.setScreen(lastScreen);
    }
}
