// Stand-in for the Minecraft client's KeyBindsScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A settings screen over the client options; leaving returns to the parent. */
public class KeyBindsScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    /** The mapping waiting for a new key, if any. */
    public KeyMapping selectedKey;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        options.save();
        minecraft.gui.setScreen(lastScreen);
    }
}
