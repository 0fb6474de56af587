// Stand-in for the Minecraft client's SoundOptionsScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;

public class SoundOptionsScreen extends SettingsSubScreen {
    public SoundOptionsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, "options.sounds.title");
    }
}
