// Stand-in for the Minecraft client's KeyBindsScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.SettingsSubScreen;

public class KeyBindsScreen extends SettingsSubScreen {
    /** The mapping waiting for a new key, if any. */
    public KeyMapping selectedKey;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, "controls.keybinds.title");
    }
}
