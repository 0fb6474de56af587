// Stand-in for the Minecraft client's ControlsScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.SettingsSubScreen;

public class ControlsScreen extends SettingsSubScreen {
    public ControlsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, "controls.title");
    }
}
