package net.dornerex.veiled.client;

import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.minecraft.client.gui.screens.Screen;

/** Whether a screen currently takes key input for itself, so gameplay keys must not act. */
public final class MenuInputCapture {
    private MenuInputCapture() {
    }

    /** True while the screen captures input or a text box, also inside a nested container, has focus. */
    public static boolean captured(Screen screen) {
        return screen.isInputCaptured() || RoomNavigation.editingText(screen);
    }
}
